/*
 * Runs the notification inbox dialog: fetching the list, rendering one card per notification,
 * multi-select deletion and marking items as read. open sends an inbox request through the
 * transport, and render rebuilds the whole dialog from the response. The selected id set survives
 * re-renders and is pruned to the ids still listed, while the checkbox map and button list are
 * rebuilt on each render so updateSelection can enable or disable them. Two flags block
 * overlapping work: loading during a fetch and deleting during a delete. The delete path runs
 * confirm, then remove, then open again if this class's dialog is still showing.
 */
package tr.com.obvevik.mobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InboxUi {

    final MainActivity activity;

    final AccountUi ui;

    final Transport transport;

    /**
     * True only while an inbox fetch is in flight; open returns early meanwhile, so two responses
     * cannot both render.
     */
    boolean loading;

    /**
     * True for the whole delete request; while set, updateSelection disables every item control,
     * and the select, read and mark-all actions return early.
     */
    boolean deleting;

    /**
     * The dialog shown by the latest render. A delete that finishes after the user has closed it
     * does not reopen the inbox.
     */
    AlertDialog ownDialog;

    /**
     * Kept across renders. Insertion order lets confirm hand ids to the server in the order they
     * were checked.
     */
    final LinkedHashSet<Long> selected = new LinkedHashSet<>();

    /**
     * Maps each listed id to its checkbox for the current render only; its size is the number of
     * notifications shown.
     */
    final LinkedHashMap<Long, CheckBox> boxes = new LinkedHashMap<>();

    /**
     * Holds both the trash button and the read button of every card so they are disabled together
     * during a delete.
     */
    final ArrayList<View> deleteButtons = new ArrayList<>();

    TextView selectAll;

    TextView deleteSelected;

    TextView selectionCount;

    InboxUi(AccountUi ui) {
        // By default requests go through the account client; the second constructor accepts any
        // other Transport.
        this(ui, ui.client::request);
    }

    InboxUi(AccountUi ui, Transport transport) {
        this.ui = ui;
        activity = ui.activity;
        this.transport = transport;
    }

    void open() {
        if (loading || deleting || activity.isDestroyed()) {
            return;
        }
        loading = true;
        transport.request("inbox", new JSONObject(), (response, error) -> {
            // Cleared on every response before any early return, so a failed fetch does not block
            // later calls to open.
            loading = false;
            if (activity.isDestroyed()) {
                return;
            }
            if (error != null) {
                // An error while signed out shows a sign-in and notification-settings prompt
                // instead of a toast.
                if (!ui.client.signedIn()) {
                    LinearLayout box = ui.box();
                    box.addView(activity.text("Bildirim almak için izin verebilir veya hesabınıza giriş yapabilirsiniz.",
                            14, MainActivity.MUTED, false));
                    box.addView(activity.button("Giriş yap / Üye ol", true, () -> ui.auth(false)));
                    box.addView(activity.button("Bildirimleri ayarla", false, ui::notificationSettings));
                    ui.show("Bildirimler", box);
                    return;
                }
                activity.toast(error);
                return;
            }
            render(response);
        });
    }

    void render(JSONObject response) {
        LinearLayout box = ui.box();
        // The old views are discarded with the old dialog, so the per-render lookups start empty;
        // selected is deliberately kept.
        boxes.clear();
        deleteButtons.clear();
        box.addView(activity.button(activity.accountLabel(), false, ui::account));
        box.addView(activity.button("Bildirim tercihleri", false, ui::notificationSettings));
        box.addView(activity.button("Tümünü okundu işaretle", false, () -> {
            if (deleting) return;
            transport.request("read", new JSONObject(), (r, e) -> {
                if (activity.isDestroyed()) return;
                if (e != null) activity.toast(e);
                else {
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Marking everything read on the server also clears all of this app's system
                    // notifications before the list reloads.
                    manager.cancelAll();
                    open();
                }
            });
        }));
        JSONArray notifications = response.optJSONArray("notifications");
        HashSet<Long> visible = new HashSet<>();
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject item = notifications.optJSONObject(i);
            if (item != null && item.optLong("id") > 0) visible.add(item.optLong("id"));
        }
        // Drops selections that are no longer listed: with selected {4, 9} and a response listing
        // 9 and 12, selected becomes {9}.
        selected.retainAll(visible);

        activity.space(box, 12);
        LinearLayout toolbar = activity.row();
        selectAll = activity.button("Tümünü Seç", false, () -> {
            if (deleting) return;
            // If every listed box is already checked this unchecks all, otherwise it checks all.
            // Each setChecked fires the box's listener, which keeps selected in step.
            boolean all = !boxes.isEmpty() && selected.size() == boxes.size();
            for (CheckBox itemBox : boxes.values()) {
                itemBox.setChecked(!all);
            }
            updateSelection();
        });
        deleteSelected = activity.button("Seçilenleri Sil", true,
                () -> confirm(new ArrayList<>(selected)));
        selectAll.setTextSize(12);
        deleteSelected.setTextSize(12);
        LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        selectParams.rightMargin = activity.dp(6);
        toolbar.addView(selectAll, selectParams);
        toolbar.addView(deleteSelected, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(toolbar);
        selectionCount = activity.text("", 12, MainActivity.MUTED, false);
        box.addView(selectionCount);
        activity.space(box, 10);
        // Items with a missing or non-positive id are skipped here and in the loop below, so the
        // empty message appears whenever no usable item exists.
        if (visible.isEmpty()) {
            box.addView(activity.text("Henüz bildiriminiz yok.", 15, MainActivity.MUTED, false));
        }
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject item = notifications.optJSONObject(i);
            if (item == null || item.optLong("id") <= 0) continue;
            long id = item.optLong("id");
            LinearLayout card = activity.column();
            activity.padded(card, 12);
            // An item with a null read_at is unread; it gets a tinted background and a bullet
            // before its title.
            activity.rounded(card, item.isNull("read_at") ? 0xffffeff5 : MainActivity.WHITE, 14, MainActivity.LINE);
            LinearLayout header = activity.row();
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setContentDescription("Bildirimi seç: " + item.optString("title"));
            checkBox.setMinWidth(activity.dp(48));
            checkBox.setMinHeight(activity.dp(48));
            // Set before the change listener is attached, so restoring an earlier selection does
            // not call updateSelection once per item.
            checkBox.setChecked(selected.contains(id));
            boxes.put(id, checkBox);
            header.addView(checkBox, activity.lp(48, 48));
            header.addView(activity.text((item.isNull("read_at") ? "● " : "") + item.optString("title"),
                    16, MainActivity.INK, true), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton delete = new ImageButton(activity);
            delete.setImageDrawable(new Icons.Symbol("trash", MainActivity.PINK));
            delete.setPadding(activity.dp(13), activity.dp(13), activity.dp(13), activity.dp(13));
            delete.setScaleType(ImageView.ScaleType.FIT_CENTER);
            delete.setContentDescription("Bildirimi sil: " + item.optString("title"));
            activity.rounded(delete, 0xffffeff5, 12, 0);
            delete.setOnClickListener(v -> confirm(Collections.singletonList(id)));
            header.addView(delete, activity.lp(48, 48));
            deleteButtons.add(delete);
            checkBox.setOnCheckedChangeListener((v, checked) -> {
                if (checked) selected.add(id);
                else selected.remove(id);
                updateSelection();
            });
            card.addView(header);
            card.addView(activity.text(item.optString("body"), 14, MainActivity.INK, false));
            activity.space(card, 6);
            card.addView(activity.text(item.optString("created_at"), 11, MainActivity.MUTED, false));
            // The label follows the same product_id test that read uses to decide between opening
            // the product and reloading.
            TextView open = activity.button(item.optInt("product_id") > 0 ? "Oku ve ürüne git"
                    : "Okundu işaretle", false, () -> read(item));
            deleteButtons.add(open);
            card.addView(open);
            box.addView(card);
            activity.space(box, 10);
        }
        ui.show("Bildirimler · " + response.optInt("unread") + " okunmamış", box);
        // Captured after show so remove can later check whether this particular dialog is still
        // open.
        ownDialog = ui.dialog;
        ui.updateUnread(response.optInt("unread"));
        // Sets the toolbar text and the enabled states for the newly built views.
        updateSelection();
    }

    void updateSelection() {
        // Before the first render no toolbar exists, so there is nothing to update.
        if (selectAll == null) return;
        int count = selected.size();
        // All means a non-empty list with every item checked; with 3 listed and 3 selected the
        // toggle offers to clear the selection.
        boolean all = !boxes.isEmpty() && count == boxes.size();
        selectAll.setText(all ? "Seçimi Kaldır" : "Tümünü Seç");
        selectionCount.setText(boxes.size() + " bildirim listeleniyor · " + count + " seçildi");
        selectAll.setEnabled(!deleting && !boxes.isEmpty());
        deleteSelected.setEnabled(!deleting && count > 0);
        // The delete button is dimmed to 45 percent opacity whenever it is disabled.
        deleteSelected.setAlpha(!deleting && count > 0 ? 1f : 0.45f);
        for (CheckBox checkBox : boxes.values()) checkBox.setEnabled(!deleting);
        for (View button : deleteButtons) button.setEnabled(!deleting);
    }

    void confirm(List<Long> ids) {
        if (deleting || ids.isEmpty() || activity.isDestroyed()) return;
        // The dialog keeps its own copy, so pressing its delete button removes exactly the ids
        // counted in its message.
        List<Long> snapshot = new ArrayList<>(ids);
        new AlertDialog.Builder(activity)
                .setTitle(snapshot.size() == 1 ? "Bildirim silinsin mi?"
                        : "Seçilen bildirimler silinsin mi?")
                .setMessage(snapshot.size() + " bildirim gelen kutunuzdan kaldırılacak. "
                        + "Fiyat alarmlarınız etkilenmez.")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Sil", (dialog, which) -> remove(snapshot))
                .show();
    }

    void remove(List<Long> ids) {
        if (deleting) return;
        deleting = true;
        // Disables all item controls before the request goes out, so nothing else can start
        // mid-delete.
        updateSelection();
        JSONArray jsonIds = new JSONArray();
        for (long id : ids) jsonIds.put(id);
        transport.request("delete_notifications",
                AccountClient.json("ids", jsonIds),
                (response, error) -> {
            deleting = false;
            if (activity.isDestroyed()) return;
            if (error != null) {
                activity.toast(error);
                // Re-enables the controls after a failure; the selection is kept so the user can
                // retry.
                updateSelection();
                return;
            }
            JSONArray deleted = response.optJSONArray("deleted_ids");
            NotificationManager manager = (NotificationManager) activity.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Only ids the server reports as deleted leave the selection and the system tray; each
            // id cast to int serves as the system notification id.
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                long id = deleted.optLong(i);
                selected.remove(id);
                manager.cancel((int) id);
            }
            ui.updateUnread(response.optInt("unread"));
            activity.toast(response.optString("message", "Seçilen bildirimler silindi."));
            if (ownDialog != null && ownDialog.isShowing()) open();
        });
    }

    void read(JSONObject item) {
        if (deleting) return;
        // Marks a single notification read by sending its id.
        transport.request("read", AccountClient.json("id", item.optLong("id")), (response, error) -> {
            if (activity.isDestroyed()) return;
            if (error != null) { activity.toast(error); return; }
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) item.optLong("id"));
            ui.refresh();
            // With a product attached, the inbox closes, the city switches if it differs, and the
            // product detail opens; otherwise the inbox reloads.
            if (item.optInt("product_id") > 0) {
                if (ui.dialog != null) ui.dialog.dismiss();
                int targetCity = item.optInt("city_id");
                if (targetCity != activity.city) {
                    // Used when no city in the list has the target id. If several match, the last
                    // match supplies the name.
                    String targetName = "Türkiye geneli";
                    for (int i = 0; i < activity.cities.length(); i++) {
                        if (activity.cities.optJSONObject(i).optInt("id") == targetCity) {
                            targetName = activity.cities.optJSONObject(i).optString("name");
                        }
                    }
                    activity.setCity(targetCity, targetName);
                }
                activity.openDetail(item.optInt("product_id"));
            } else open();
        });
    }

    /**
     * One request: an action name and a JSON body, answered through the callback with either a
     * response or an error.
     */
    interface Transport {
        void request(String action, JSONObject body, AccountClient.Callback callback);
    }
}
