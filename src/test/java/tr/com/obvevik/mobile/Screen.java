/*
 * Drives Robolectric UI tests by pumping the main looper and walking the visible view tree. until
 * polls a condition between idles of the main looper, and started relies on it to hold tests back
 * until the activity's first load is complete. The lookups all go through one depth-first collect
 * that skips hidden subtrees. tap and press idle the looper after clicking, so what a click posts
 * has run before the next check.
 */
package tr.com.obvevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: wait for the stand-ins' answers on the main looper, read and tap what is shown. */
final class Screen {
    private Screen() {
    }

    /** Runs the main looper until the condition holds (network replies arrive from worker threads). */
    static void until(BooleanSupplier condition) {
        // The 15-second deadline makes a condition that never holds fail the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Idling first runs every message already posted to the main thread, so replies handed
            // over from worker threads are applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Because an AssertionError counts as "not yet", the condition may call helpers
                // such as dialog() that throw while nothing is shown.
                if (condition.getAsBoolean()) return;
            } catch (AssertionError notYet) {
                // e.g. no dialog on screen yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                // The 20 ms pause lets worker threads progress between polls without spinning the
                // CPU.
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    static MainActivity start() {
        // setup() moves the activity through create, start and resume before the wait for its
        // first data.
        return started(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the first page of products and the meta lists. */
    static MainActivity started(MainActivity activity) {
        // All three must hold: products loaded, a non-empty city list and loading cleared, so no
        // test begins mid-fetch.
        until(() -> !activity.products.isEmpty() && activity.cities.length() > 0 && !activity.loading);
        return activity;
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Visible texts under a view, in drawing order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A null view list makes collect gather text alone.
        collect(view, out, null);
        return out;
    }

    static String text(View view) {
        return String.join("\n", texts(view));
    }

    /** A shown view whose text or content description is the label (else starts with it), clickable first. */
    static View find(View root, String label) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        // Four passes, first match wins: 0 exact and clickable, 1 exact on any view, 2 prefix and
        // clickable, 3 prefix on any view; for "Marketler", a clickable exact match beats a plain
        // label reading "Marketler", which beats a button reading "Marketler (3)".
        for (int pass = 0; pass < 4; pass++) {
            for (View view : views) {
                String value = view instanceof TextView ? ((TextView) view).getText().toString() : "";
                // String.valueOf turns a missing description into the text "null", so such views
                // can match only by their text.
                String description = String.valueOf(view.getContentDescription());
                boolean match = pass < 2 ? value.equals(label) || description.equals(label)
                        : value.startsWith(label) || description.startsWith(label);
                if (match && (pass % 2 == 1 || view.isClickable())) return view;
            }
        }
        throw new AssertionError("No view labelled " + label + " in " + texts(root));
    }

    static EditText field(View root, String label) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        // Fields are matched by exact content description only; their text and hint are not
        // consulted.
        for (View view : views)
            if (view instanceof EditText && label.contentEquals(String.valueOf(view.getContentDescription())))
                return (EditText) view;
        throw new AssertionError("No field " + label + " in " + texts(root));
    }

    static ListView findList(View root) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        // The first visible ListView in depth-first order is returned, so with nested lists the
        // outer one wins.
        for (View view : views) if (view instanceof ListView) return (ListView) view;
        throw new AssertionError("No list in " + texts(root));
    }

    static void tap(View root, String label) {
        View view = find(root, label);
        // find may fall back to a non-clickable match; tap fails on it instead of clicking it.
        if (!view.isClickable()) throw new AssertionError("Not clickable: " + label);
        view.performClick();
        // Idling after the click runs the work it posted, so the next read sees the updated
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the latest dialog, such as AlertDialog.BUTTON_POSITIVE. */
    static void press(int which) {
        ((AlertDialog) showing()).getButton(which).performClick();
        // As in tap, idling lets the button's handler and the dialog's dismissal finish before the
        // caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last that is still on screen. */
    static Dialog showing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scanning from newest to oldest skips dismissed dialogs, so when one dialog replaces
        // another the replacement is returned.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("No dialog on screen");
    }

    static View dialog() {
        return showing().getWindow().getDecorView();
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        // Any view not VISIBLE, INVISIBLE included, is pruned with its whole subtree, so hidden
        // text never reaches find or texts.
        if (view.getVisibility() != View.VISIBLE) return;
        if (views != null) views.add(view);
        // Empty texts are left out of the text list, though the view itself was already added to
        // views.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, views);
        }
    }
}
