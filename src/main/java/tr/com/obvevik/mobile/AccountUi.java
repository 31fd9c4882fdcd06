/*
 * Builds the account, notification and price-alarm screens of the app as dialogs on MainActivity,
 * and drives them from the answers of an AccountClient. A bell view shows the unread count, which
 * is refreshed on resume and then every 20 seconds while the screen is active. All screens share
 * one dialog slot, so opening a new one dismisses the previous one. A price alarm that needs phone
 * notifications is parked in pendingAlarm while the user goes through notificationSettings,
 * enablePhone, the permission prompt or system settings. waitingPermission marks that trip, and
 * resume, permissionResult and finishPermissionReturn hand the draft back to continueAlarm.
 */
package tr.com.obvevik.mobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view and dialog here is built on the one MainActivity it holds, and every server call goes
 * through the AccountClient made from that activity.
 */
final class AccountUi {
    final MainActivity activity;
    final AccountClient client;
    /**
     * bell and badge stay null until bell() runs, and refresh and updateUnread write to them
     * without checks, so bell() must be called before either.
     */
    FrameLayout bell;
    TextView badge;
    /**
     * The dialog currently shown. show() dismisses it before storing the replacement, so at most
     * one dialog from this class is open at a time.
     */
    AlertDialog dialog;
    /**
     * Created on the first inbox() call and reused afterwards.
     */
    InboxUi inboxUi;
    boolean active;
    /**
     * Incremented by every resume and pause. Each poll runnable keeps the value it started with
     * and stops once the two differ, so at most one loop keeps rescheduling itself.
     */
    int pollEpoch;
    /**
     * Set when the user is sent to the permission prompt or system settings while an alarm waits;
     * the next resume then calls finishPermissionReturn.
     */
    boolean waitingPermission;
    /**
     * The alarm form the user was filling in before being sent to enable notifications, or null
     * when none is waiting.
     */
    AlarmDraft pendingAlarm;

    AccountUi(MainActivity activity) {
        this.activity = activity;
        client = new AccountClient(activity);
    }

    /**
     * Builds a 48dp frame with a centred 24dp icon and a red badge pinned to its top end. The
     * badge starts hidden until refresh reports unread messages, and a click opens the inbox.
     */
    View bell() {
        bell = new FrameLayout(activity);
        bell.setLayoutParams(activity.lp(48, 48));
        ImageView icon = activity.icon("bell", MainActivity.INK, 24);
        bell.addView(icon, new FrameLayout.LayoutParams(activity.dp(24), activity.dp(24), Gravity.CENTER));
        badge = activity.text("", 11, 0xFFFFE337, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(activity.dp(20));
        badge.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        activity.rounded(badge, 0xFFD7193F, 12, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(20), Gravity.END | Gravity.TOP);
        params.topMargin = activity.dp(1);
        bell.addView(badge, params);
        badge.setVisibility(View.GONE);
        bell.setContentDescription("Bildirimler");
        bell.setFocusable(true);
        bell.setOnClickListener(value -> inbox());
        return bell;
    }

    /**
     * Called on each return to the screen. When signed in, finishPermissionReturn waits until the
     * "me" request answers, whether it failed or not; when signed out it runs at once.
     */
    void resume() {
        active = true;
        activity.updateAccountButton();
        if (client.signedIn()) {
            client.request("me", new JSONObject(), (response, error) -> {
                activity.updateAccountButton();
                if (waitingPermission) finishPermissionReturn();
            });
        } else if (waitingPermission) {
            finishPermissionReturn();
        }
        client.sync();
        client.schedule();
        // Any exception from the Firebase lookup is swallowed, so resume still reaches refresh and
        // the poll loop on devices where it fails.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(client::token);
        } catch (Exception ignored) {}
        refresh();
        // Poll the unread count while visible; a newer resume or a pause stops this loop.
        int epoch = ++pollEpoch;
        activity.handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Example: resume sets pollEpoch to 3. A pause makes it 4, so the pending runnable
                // returns without posting again. A second resume makes it 5, which ends the old
                // loop while the new one runs.
                if (!active || epoch != pollEpoch) return;
                refresh();
                activity.handler.postDelayed(this, 20000);
            }
        }, 20000);
    }

    /**
     * Bumping the epoch here also ends the loop if resume runs again before the next 20 second
     * tick.
     */
    void pause() {
        active = false;
        pollEpoch++;
    }

    /**
     * A failed request or a destroyed activity leaves the badge as it was. Counts above 99 show as
     * "99+", for example 150, and a count of 0 hides the badge.
     */
    void refresh() {
        client.request("inbox", new JSONObject(), (response, error) -> {
            if (activity.isDestroyed() || error != null) return;
            int unread = response.optInt("unread");
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            bell.setContentDescription("Bildirimler, " + unread + " okunmamış");
        });
    }

    LinearLayout box() {
        LinearLayout layout = activity.column();
        layout.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(16));
        return layout;
    }

    /**
     * Adds a bold label above a single-line field. Every non-password field gets the e-mail input
     * type and autofill hint, so callers that need digits reset the input type afterwards, as
     * verify and showAlarm do. Autofill hints are set only on API 26 and above, where
     * setAutofillHints exists.
     */
    EditText input(LinearLayout layout, String label, boolean password) {
        layout.addView(activity.text(label, 13, MainActivity.INK, true));
        EditText edit = new EditText(activity);
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setHint(label);
        edit.setContentDescription(label);
        edit.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            edit.setAutofillHints(password ? View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_EMAIL_ADDRESS);
        }
        layout.addView(edit, activity.lp(-1, 54));
        activity.space(layout, 8);
        return edit;
    }

    CheckBox check(LinearLayout layout, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextColor(MainActivity.INK);
        box.setChecked(checked);
        box.setMinHeight(activity.dp(48));
        layout.addView(box);
        return box;
    }

    /**
     * Wraps the layout in a ScrollView so long forms fit on small screens. The close button has no
     * listener, so it simply dismisses the dialog.
     */
    void show(String title, LinearLayout layout) {
        if (dialog != null) dialog.dismiss();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton("Kapat", null).create();
        dialog.show();
    }

    /**
     * Disables the button during the call and enables it again on any answer, even when the
     * activity was destroyed. Errors appear in an alert and the callback is skipped, so the
     * callback runs only when error is null.
     */
    void request(String action, JSONObject body, View button, AccountClient.Callback callback) {
        if (button != null) button.setEnabled(false);
        client.request(action, body, (response, error) -> {
            if (button != null) button.setEnabled(true);
            if (activity.isDestroyed()) return;
            if (error != null) {
                new AlertDialog.Builder(activity).setTitle("İşlem tamamlanamadı")
                        .setMessage(error).setPositiveButton("Tamam", null).show();
                return;
            }
            callback.done(response, null);
        });
    }

    /**
     * A signed-out user, or a "me" answer without a user object, is sent to the login form instead
     * of the account screen.
     */
    void account() {
        if (!client.signedIn()) {
            auth(false);
            return;
        }
        client.request("me", new JSONObject(), (response, error) -> {
            if (error != null) {
                activity.toast(error);
                return;
            }
            activity.updateAccountButton();
            JSONObject user = response.optJSONObject("user");
            if (user == null) {
                auth(false);
                return;
            }
            LinearLayout layout = box();
            layout.addView(activity.text(user.optString("email"), 16, MainActivity.INK, true));
            activity.space(layout, 12);
            layout.addView(activity.button("Bildirimlerim", false, this::inbox));
            layout.addView(activity.button("Fiyat alarmlarım", false, this::alarms));
            layout.addView(activity.button("Telefon bildirimlerini ayarla", false, this::notificationSettings));
            CheckBox announcements = check(layout, "Yönetici duyurularını almak istiyorum",
                    user.optBoolean("announcements", true));
            // The checkbox is read when the button is clicked, so only its state at save time is
            // sent.
            layout.addView(activity.button("Duyuru tercihini kaydet", false, () -> request("preferences",
                    AccountClient.json("announcements", announcements.isChecked()), null,
                    (value, failure) -> activity.toast(value.optString("message")))));
            layout.addView(activity.button("Şifre değiştir", false,
                    () -> activity.external("https://fiyatrehberi.example/hesabim.php")));
            // On logout the local UI state is reset: the badge is hidden and any waiting alarm and
            // permission trip are dropped.
            layout.addView(activity.button("Çıkış yap", false, () -> client.logout((value, failure) -> {
                if (dialog != null) dialog.dismiss();
                badge.setVisibility(View.GONE);
                pendingAlarm = null;
                waitingPermission = false;
                activity.updateAccountButton();
                activity.toast("Çıkış yapıldı.");
            })));
            show("Hesabım", layout);
        });
    }

    /**
     * The register flag sets the labels, the minimum length check and the action name. The switch
     * button rebuilds this form in the other mode, and show() replaces the current dialog.
     */
    void auth(boolean register) {
        LinearLayout layout = box();
        EditText email = input(layout, "E-posta", false);
        EditText password = input(layout, register ? "Şifre · en az 8 karakter" : "Şifre", true);
        // Created with an empty action and given its real listener afterwards, because that
        // listener must pass submit itself to request() so the button is disabled during the call.
        TextView submit = activity.button(register ? "Ücretsiz üye ol" : "Giriş yap", true, () -> {});
        submit.setOnClickListener(value -> {
            String secret = password.getText().toString();
            // The 8 character minimum is checked only when registering. A 7 character password
            // stops registration, but a login still sends it.
            if (register && secret.length() < 8) {
                activity.toast("Şifreniz en az 8 karakter olmalı.");
                return;
            }
            request(register ? "register" : "login",
                    AccountClient.json("email", email.getText().toString().trim(), "password", secret),
                    submit, (response, error) -> {
                        // The password field is cleared on every successful answer, before it is
                        // decided whether a code is needed.
                        password.setText("");
                        // An unverified account answers with a challenge for the e-mail code.
                        if (response.has("challenge")) {
                            verify(response.optString("challenge"));
                            return;
                        }
                        activity.updateAccountButton();
                        // After login the client syncs, the form closes, the badge is refreshed,
                        // and account() fetches "me" again to open the account screen.
                        client.sync();
                        if (dialog != null) dialog.dismiss();
                        activity.toast("Giriş yapıldı.");
                        refresh();
                        account();
                    });
        });
        layout.addView(submit);
        layout.addView(activity.button(register ? "Zaten üyeyim · Giriş yap" : "Hesabım yok · Üye ol",
                false, () -> auth(!register)));
        // Needs a non-empty trimmed e-mail before sending the reset request, and shows the
        // server's message.
        layout.addView(activity.button("Şifremi unuttum", false, () -> {
            String value = email.getText().toString().trim();
            if (value.isEmpty()) {
                activity.toast("E-posta adresinizi yazın.");
                return;
            }
            request("forgot", AccountClient.json("email", value), null,
                    (response, error) -> activity.toast(response.optString("message")));
        }));
        layout.addView(activity.text("E-posta doğrulaması ve fiyat alarmları ücretsizdir. Üyelik bilgileriniz Fiyat Rehberi hesabınızda saklanır.",
                12, MainActivity.MUTED, false));
        show(register ? "Ücretsiz üye ol" : "Giriş yap", layout);
    }

    /**
     * Sends the challenge from the login or register answer back together with the typed code. The
     * length filter caps input at 6 digits, but a shorter code is still sent. On success the login
     * form opens, so the user signs in again.
     */
    void verify(String challenge) {
        LinearLayout layout = box();
        layout.addView(activity.text("E-postanıza gelen 6 haneli kodu girin. E-postadaki bağlantıyla da doğrulayabilirsiniz. Kod 15 dakika geçerlidir.",
                14, MainActivity.MUTED, false));
        EditText code = input(layout, "Doğrulama kodu", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        TextView submit = activity.button("E-postamı doğrula", true, () -> {});
        submit.setOnClickListener(value -> request("verify",
                AccountClient.json("challenge", challenge, "code", code.getText().toString()),
                submit, (response, error) -> {
                    activity.toast(response.optString("message"));
                    auth(false);
                }));
        layout.addView(submit);
        layout.addView(activity.button("Yeni kod için giriş yap", false, () -> auth(false)));
        show("E-posta doğrulama", layout);
    }

    /**
     * True only when client.permitted() holds, the stored state has opted_in, and the user's
     * alarm_push is not false. A missing user object counts as push allowed. Example: permitted
     * and opted in, but alarm_push false, gives false.
     */
    boolean mobileReady() {
        JSONObject user = client.state().optJSONObject("user");
        return client.permitted() && client.state().optBoolean("opted_in")
                && (user == null || user.optBoolean("alarm_push", true));
    }

    /**
     * The alarm channel section appears only when signed in. Its checkboxes default to on when the
     * user object or a flag is missing. The announcement checkbox and the buttons below it appear
     * for everyone.
     */
    void notificationSettings() {
        LinearLayout layout = box();
        if (pendingAlarm != null) {
            layout.addView(activity.text("Fiyat alarmı için mobil bildirimler kapalı. Bildirimleri açtığınızda alarmınıza geri döneceksiniz.",
                    14, MainActivity.INK, true));
        }
        layout.addView(activity.text("Fiyat alarmları ve izin verdiğiniz yönetici duyuruları telefonunuza bildirim olarak gelir. Google hizmetleri olmayan cihazlarda arka plan kontrolü yaklaşık 15 dakikada bir yapılır; pil tasarrufu geciktirebilir.",
                14, MainActivity.MUTED, false));
        if (client.signedIn()) {
            JSONObject user = client.state().optJSONObject("user");
            layout.addView(activity.text("Fiyat alarmı bildirimleri", 16, MainActivity.INK, true));
            CheckBox email = check(layout, "E-posta", user == null || user.optBoolean("alarm_email", true));
            CheckBox push = check(layout, "Mobil Bildirim", user == null
                    || user.optBoolean("alarm_push", true));
            layout.addView(activity.text("Tüm alarmlarınıza uygulanır. İkisi açıksa iki kanaldan da haber gelir. İkisi kapalıysa alarmlarınız bekletilir.",
                    12, MainActivity.MUTED, false));
            // After saving, the form requests "me" again before testing mobileReady, which reads
            // client.state(). A failure of that second request is ignored here and the save
            // message is still shown.
            layout.addView(activity.button("Alarm bildirim tercihlerini kaydet", true, () -> request(
                    "alarm_preferences", AccountClient.json("alarm_email", email.isChecked(),
                            "alarm_push", push.isChecked()), null, (response, error) ->
                            client.request("me", new JSONObject(), (account, accountError) -> {
                                activity.toast(response.optString("message"));
                                if (pendingAlarm != null && mobileReady()) continueAlarm();
                            }))));
            activity.space(layout, 18);
        }
        CheckBox announcements = check(layout, "Yönetici duyurularına da izin ver",
                client.state().optBoolean("announcements", true));
        layout.addView(activity.button(pendingAlarm == null ? "Bildirimleri aç" : "Bildirimleri aç ve alarma dön",
                true, () -> {
                    // Deferred so that, with an alarm waiting, the phone is enabled only after
                    // push has been turned back on for the account.
                    Runnable open = () -> enablePhone(announcements.isChecked());
                    if (pendingAlarm != null) {
                        // Turn push back on for alarms before asking the phone for permission.
                        JSONObject user = client.state().optJSONObject("user");
                        // Keeps the current e-mail choice and forces push on. The phone step runs
                        // only if the following "me" request succeeds.
                        request("alarm_preferences", AccountClient.json(
                                "alarm_email", user == null || user.optBoolean("alarm_email", true),
                                "alarm_push", true), null,
                                (response, error) -> client.request("me", new JSONObject(),
                                        (account, accountError) -> {
                                            if (accountError == null) open.run();
                                            else activity.toast(accountError);
                                        }));
                    } else {
                        open.run();
                    }
                }));
        layout.addView(activity.button("Telefonun bildirim ayarlarını aç", false, this::openPhoneSettings));
        if (pendingAlarm != null) {
            // Turns e-mail on and leaves push as it was, then reopens the alarm form with e-mail
            // forced, push unticked and the earlier entries restored.
            layout.addView(activity.button("Yalnız e-posta ile devam et", false, () -> {
                JSONObject user = client.state().optJSONObject("user");
                request("alarm_preferences", AccountClient.json("alarm_email", true,
                        "alarm_push", user == null || user.optBoolean("alarm_push", true)), null,
                        (response, error) -> client.request("me", new JSONObject(),
                                (account, accountError) -> {
                                    if (accountError != null) { activity.toast(accountError); return; }
                                    AlarmDraft draft = pendingAlarm;
                                    pendingAlarm = null;
                                    waitingPermission = false;
                                    if (draft != null) {
                                        draft.email = true;
                                        showAlarm(draft, true);
                                    }
                                }));
            }));
        }
        // Opts the device out of both alarms and announcements, clears notifications already
        // shown, and drops any waiting alarm.
        layout.addView(activity.button("Bildirimleri kapat", false, () -> {
            client.opt(false, false);
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            pendingAlarm = null;
            waitingPermission = false;
            activity.toast("Telefon bildirimleri kapalı.");
            if (dialog != null) dialog.dismiss();
        }));
        show("Telefon bildirimleri", layout);
        // The listeners use this local instead of the field, because later show() calls replace
        // the field. AlertDialog buttons exist only after show(), so the close button can be
        // overridden only here; the replacement listener must dismiss the dialog itself.
        AlertDialog current = dialog;
        // Closing this dialog abandons any alarm waiting for notifications.
        current.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(value -> {
            pendingAlarm = null;
            waitingPermission = false;
            current.dismiss();
        });
        // Fires on back or outside touch. Calls to dismiss(), such as those in enablePhone and
        // openPhoneSettings, do not trigger it, so a waiting alarm survives those.
        current.setOnCancelListener(value -> {
            pendingAlarm = null;
            waitingPermission = false;
        });
    }

    /**
     * Records the opt-in first. waitingPermission is set only when an alarm waits. On API 33 and
     * above without the permission, the user is prompted the first time and sent to system
     * settings once the prompt is no longer offered. Below 33, or with the permission granted, a
     * false client.permitted() also leads to settings.
     */
    void enablePhone(boolean announcements) {
        client.opt(true, announcements);
        waitingPermission = pendingAlarm != null;
        if (dialog != null) dialog.dismiss();
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Once asked and no rationale is offered, the system will not show the prompt again.
            boolean asked = activity.preferences.getBoolean("notification_requested", false);
            if (asked && !activity.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS)) {
                openPhoneSettings();
                return;
            }
            // Stored before the request so a later call can tell the prompt was already shown
            // once.
            activity.preferences.edit().putBoolean("notification_requested", true).apply();
            activity.requestPermissions(new String[] {
                    android.Manifest.permission.POST_NOTIFICATIONS}, 72);
            return;
        }
        if (!client.permitted()) {
            openPhoneSettings();
            return;
        }
        client.sync();
        client.schedule();
        activity.toast("Bildirimler açık.");
        continueAlarm();
    }

    /**
     * API 26 and above opens the app's notification settings; older versions open the app details
     * page. If no activity handles the intent, the trip is cancelled and, for a waiting alarm, the
     * notification dialog opens again.
     */
    void openPhoneSettings() {
        waitingPermission = pendingAlarm != null;
        if (dialog != null) dialog.dismiss();
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            waitingPermission = false;
            activity.toast("Telefon ayarları açılamadı.");
            if (pendingAlarm != null) notificationSettings();
        }
    }

    /**
     * Ignored once the activity is destroyed. When ready, the client syncs and schedules and the
     * alarm continues. When not ready with an alarm waiting, the notification dialog opens again;
     * with no alarm nothing happens.
     */
    void finishPermissionReturn() {
        if (activity.isDestroyed()) return;
        waitingPermission = false;
        if (mobileReady()) {
            client.sync();
            client.schedule();
            continueAlarm();
        } else if (pendingAlarm != null) {
            notificationSettings();
        }
    }

    /**
     * The draft stays in pendingAlarm while notifications are not ready, so notificationSettings
     * still shows the alarm text. It is cleared only just before the form reopens.
     */
    void continueAlarm() {
        waitingPermission = false;
        AlarmDraft draft = pendingAlarm;
        if (draft == null) return;
        if (!mobileReady()) {
            notificationSettings();
            return;
        }
        pendingAlarm = null;
        showAlarm(draft, false);
    }

    /**
     * On denial the device is opted out, but the stored announcements preference is passed back
     * unchanged, so that choice is kept.
     */
    void permissionResult() {
        waitingPermission = false;
        if (client.permitted()) {
            client.sync();
            client.schedule();
            activity.toast("Bildirim izni verildi.");
            continueAlarm();
        } else {
            client.opt(false, client.state().optBoolean("announcements", true));
            activity.toast("Bildirim izni verilmedi. E-posta alarmını kullanabilirsiniz.");
            if (pendingAlarm != null) notificationSettings();
        }
    }

    void inbox() {
        if (inboxUi == null) inboxUi = new InboxUi(this);
        inboxUi.open();
    }

    /**
     * Same formatting as refresh, for counts the inbox reports directly.
     */
    void updateUnread(int unread) {
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        bell.setContentDescription("Bildirimler, " + unread + " okunmamış");
    }

    /**
     * Signed-out users get a login prompt. A signed-in user's draft takes the activity's current
     * city, and it is parked behind the notification dialog when mobile notifications are not
     * ready.
     */
    void alarm(int productId, String name, double price) {
        if (!client.signedIn()) {
            new AlertDialog.Builder(activity).setTitle("Fiyat alarmı")
                    .setMessage("Alarm kurmak için giriş yapın veya ücretsiz üye olun.")
                    .setPositiveButton("Giriş yap", (value, which) -> auth(false))
                    .setNegativeButton("Vazgeç", null).show();
            return;
        }
        AlarmDraft draft = new AlarmDraft(productId, activity.city, name, price);
        if (!mobileReady()) {
            pendingAlarm = draft;
            notificationSettings();
            return;
        }
        showAlarm(draft, false);
    }

    /**
     * Restores the user's entries when the draft comes back from the notification detour.
     * forceEmail comes from the e-mail-only path: it ticks e-mail and unticks push.
     */
    void showAlarm(AlarmDraft draft, boolean forceEmail) {
        LinearLayout layout = box();
        layout.addView(activity.text(draft.name, 16, MainActivity.INK, true));
        layout.addView(activity.text(activity.cityName
                + " için günlük güncel fiyatları takip ederiz. Hedefe ulaşılınca bir kez haber veririz.",
                13, MainActivity.MUTED, false));
        EditText target = input(layout, "Hedef fiyat (TL)", false);
        target.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // A restored target wins over the suggestion. With a price of 200.0 the field shows
        // "190.00", and Locale.US keeps a dot as the decimal separator. A price of zero, a
        // negative price, NaN or infinity leaves the field empty.
        if (draft.target != null) {
            target.setText(draft.target);
        } else if (Double.isFinite(draft.price) && draft.price > 0) {
            // Suggest a target 5% below the current price.
            target.setText(String.format(Locale.US, "%.2f", draft.price * 0.95));
        }
        JSONObject user = client.state().optJSONObject("user");
        // Forced e-mail means ticked. A restored draft uses its saved choice, and a new draft uses
        // the account default, which is on when missing.
        CheckBox email = check(layout, "E-posta ile haber ver", forceEmail
                || (draft.target != null ? draft.email
                : user == null || user.optBoolean("alarm_email", true)));
        CheckBox push = check(layout, "Telefonuma bildirim gönder", !forceEmail && mobileReady());
        // Saves the typed target and e-mail choice into the draft before leaving, so showAlarm can
        // restore them on the way back.
        Runnable open = () -> {
            draft.target = target.getText().toString();
            draft.email = email.isChecked();
            pendingAlarm = draft;
            notificationSettings();
        };
        if (!mobileReady()) {
            layout.addView(activity.button("Telefon bildirimlerini aç", false, open));
        }
        TextView create = activity.button("Fiyat alarmı kur", true, () -> {});
        create.setOnClickListener(value -> {
            // With push ticked but notifications not ready, the form detours to the notification
            // dialog instead of saving.
            if (push.isChecked() && !mobileReady()) {
                open.run();
                return;
            }
            // The target is sent as the raw text of the field, and the city is the one captured
            // when the draft was made.
            request("alarm_save", AccountClient.json("product_id", draft.product, "city_id", draft.city,
                    "target", target.getText().toString(), "email_enabled", email.isChecked(),
                    "push_enabled", push.isChecked()), create, (response, error) -> {
                        activity.toast(response.optString("message"));
                        dialog.dismiss();
                    });
        });
        layout.addView(create);
        show("Fiyat düşerse haber ver", layout);
    }

    /**
     * Each row shows the name, the city or a nationwide label when city is null, the target
     * converted from cents (12950 becomes 129.5 before formatting), and whether the alarm is still
     * active. Deleting reloads the whole list through alarms(), which replaces the dialog.
     */
    void alarms() {
        client.request("alarms", new JSONObject(), (response, error) -> {
            if (error != null) {
                activity.toast(error);
                return;
            }
            LinearLayout layout = box();
            JSONArray list = response.optJSONArray("alarms");
            if (list == null || list.length() == 0) {
                layout.addView(activity.text("Henüz fiyat alarmınız yok. Ürün sayfasındaki Fiyat düşerse haber ver düğmesini kullanın.",
                        14, MainActivity.MUTED, false));
            }
            // The null check in the loop condition lets a missing list skip the loop after the
            // empty-state text.
            for (int index = 0; list != null && index < list.length(); index++) {
                JSONObject row = list.optJSONObject(index);
                layout.addView(activity.text(row.optString("name"), 15, MainActivity.INK, true));
                layout.addView(activity.text((row.isNull("city") ? "Türkiye geneli" : row.optString("city"))
                        + " · " + activity.money(row.optLong("target_cents") / 100.0)
                        + " · " + (row.optInt("active") == 1 ? "Takip ediliyor" : "Bildirim gönderildi"),
                        13, MainActivity.MUTED, false));
                layout.addView(activity.button("Alarmı kaldır", false, () -> request("alarm_delete",
                        AccountClient.json("id", row.optLong("id")), null, (value, failure) -> alarms())));
                activity.space(layout, 12);
            }
            show("Fiyat alarmlarım", layout);
        });
    }

    /**
     * Form state carried across the notification detour. target stays null until the user leaves
     * the form once, and email starts as true.
     */
    static final class AlarmDraft {
        int product;
        int city;
        String name;
        double price;
        String target;
        boolean email = true;

        AlarmDraft(int product, int city, String name, double price) {
            this.product = product;
            this.city = city;
            this.name = name;
            this.price = price;
        }
    }
}
