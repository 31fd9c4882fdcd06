/*
 * Shows a promotion card that cycles through entries from a bundled JSON asset, moving to the next
 * entry every 12 seconds on the main thread. The constructor loads the list, restores the last
 * position and the paused flag from preferences, and builds the views. render fills them from
 * index and saves that index. start and stop set running, and schedule keeps at most one rotate
 * pending. Touches on the card and taps on the pause button cancel it or post it again.
 */
package tr.com.obvevik.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkPromos {
    final MainActivity activity;
    final JSONArray items;
    final LinearLayout view;
    final LinearLayout link;
    final TextView icon;
    final TextView caption;
    final TextView title;
    final TextView description;
    final TextView pause;
    final Handler handler = new Handler(Looper.getMainLooper());
    int index;
    boolean paused;
    boolean touching;
    boolean running;
    /**
     * Skips a turn unless the card is on screen and the user is not interacting with it.
     */
    final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            AccessibilityManager accessibility =
                    (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean touchExploration = accessibility != null && accessibility.isTouchExplorationEnabled();
            // The window-focus, search-focus and touch-exploration checks keep the text from
            // changing while another window, the search field or a screen reader is in use.
            if (!paused && !touching && view.isShown() && view.getGlobalVisibleRect(new Rect())
                    && activity.getWindow().getDecorView().hasWindowFocus() && !activity.search.hasFocus()
                    && !touchExploration) {
                // Wraps to the first entry; for example, with 3 items, index 2 becomes 0.
                index = (index + 1) % items.length();
                render();
            }
            // Reschedules even after a skipped turn, so the checks run again 12 seconds later.
            schedule();
        }
    };

    /**
     * Throws if the asset is missing, over 32768 bytes, not a JSON array, or empty.
     */
    NetworkPromos(MainActivity activity) throws Exception {
        this.activity = activity;
        try (InputStream input = activity.getAssets().open("network_promos.json")) {
            items = new JSONArray(new String(Repository.read(input, 32768), StandardCharsets.UTF_8));
        }
        if (items.length() < 1) throw new IOException("No promotions");
        // Starts one past the last shown entry; the default of -1 gives entry 0. floorMod keeps an
        // outdated stored index in range: stored 4 with 3 items gives 5 mod 3 = 2.
        index = Math.floorMod(activity.preferences.getInt("promo_last", -1) + 1, items.length());
        paused = activity.preferences.getBoolean("promo_paused", false);
        view = activity.row();
        view.setPadding(activity.dp(10), activity.dp(7), activity.dp(2), activity.dp(7));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffffeef4, 0xfffff2e6});
        background.setCornerRadius(activity.dp(14));
        background.setStroke(activity.dp(1), 0xfff5dbe5);
        view.setBackground(background);
        link = new LinearLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Done in dispatchTouchEvent so the card sees the gesture even when a child
                // handles it; rotation is held until the finger lifts or the gesture is cancelled.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    handler.removeCallbacks(rotate);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touching = false;
                    schedule();
                }
                return super.dispatchTouchEvent(event);
            }
        };
        link.setOrientation(LinearLayout.HORIZONTAL);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setMinimumHeight(activity.dp(64));
        link.setFocusable(true);
        link.setClickable(true);
        link.setPadding(0, 0, activity.dp(4), 0);
        activity.touch(link, 0x00ffffff, 12);
        icon = activity.text("", 13, MainActivity.PINK, true);
        icon.setGravity(Gravity.CENTER);
        activity.rounded(icon, MainActivity.WHITE, 10, 0);
        link.addView(icon, activity.lp(34, 34));
        LinearLayout text = activity.column();
        text.setPadding(activity.dp(10), 0, activity.dp(4), 0);
        caption = activity.text("", 8, MainActivity.MUTED, true);
        caption.setLetterSpacing(0.06f);
        text.addView(caption);
        title = activity.text("", 14, MainActivity.INK, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        description = activity.text("", 11, MainActivity.MUTED, false);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(description);
        // Zero width with weight 1 gives the text column all the space the icon and arrow leave;
        // -2 means wrap content.
        link.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        link.addView(activity.text("↗", 19, MainActivity.PINK, true));
        view.addView(link, new LinearLayout.LayoutParams(0, -2, 1));
        pause = activity.text("", 17, MainActivity.PINK, true);
        pause.setGravity(Gravity.CENTER);
        activity.touch(pause, 0x00ffffff, 12);
        pause.setFocusable(true);
        view.addView(pause, activity.lp(48, 48));
        pause.setOnClickListener(button -> {
            paused = !paused;
            // The flag is saved at once so it survives a restart; when paused, schedule only
            // removes the pending rotate.
            activity.preferences.edit().putBoolean("promo_paused", paused).apply();
            renderPause();
            schedule();
        });
        // Reads index at click time, so the link follows the entry currently shown.
        link.setOnClickListener(button -> activity.external(items.optJSONObject(index).optString("url")));
        render();
    }

    void render() {
        JSONObject object = items.optJSONObject(index);
        icon.setText(object.optString("icon"));
        title.setText(object.optString("title"));
        description.setText(object.optString("description"));
        // The caption shows a 1-based position, so index 0 of 5 reads as 1 of 5.
        caption.setText(activity.getString(R.string.promo_position, index + 1, items.length()));
        link.setContentDescription(activity.getString(R.string.promo_description, object.optString("title"),
                object.optString("description")));
        activity.preferences.edit().putInt("promo_last", index).apply();
        renderPause();
    }

    void renderPause() {
        pause.setText(paused ? "▶" : "Ⅱ");
        pause.setContentDescription(paused ? "Reklam geçişini sürdür" : "Reklam geçişini durdur");
    }

    /**
     * Removing first means repeated calls never stack several pending rotates.
     */
    void schedule() {
        handler.removeCallbacks(rotate);
        if (running && !paused) handler.postDelayed(rotate, 12_000);
    }

    void start() {
        running = true;
        schedule();
    }

    void stop() {
        running = false;
        handler.removeCallbacks(rotate);
    }
}
