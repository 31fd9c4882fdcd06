/*
 * Drives MainActivity under Robolectric through the account flows: registration with e-mail
 * verification, sign-in, password reset, the announcement preference, sign-out, the notification
 * inbox, phone notification settings and price alarms. Each test starts the activity with
 * Screen.start, and most then call signIn, which opens the sign-in dialog and hands over to
 * register, so every test works on a brand-new account. Verification codes are read back from the
 * mail log that outbox loads, so register depends on outbox and mailedCode. Screen.until waits for
 * asynchronous replies before each check, and some steps call AccountClient directly to put data
 * on the server side first.
 */
package tr.com.obvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.obvevik.mobile.Screen.dialog;
import static tr.com.obvevik.mobile.Screen.root;
import static tr.com.obvevik.mobile.Screen.start;
import static tr.com.obvevik.mobile.Screen.tap;
import static tr.com.obvevik.mobile.Screen.text;
import static tr.com.obvevik.mobile.Screen.until;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-20: account, inbox, notification settings and price alarms against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The mails the account stand-in has sent. */
    static String outbox() throws Exception {
        // Reads outbox.txt from the folder named by the stubs.run system property, decoded as
        // UTF-8 so the Turkish subject lines compare correctly.
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.run"), "outbox.txt")),
                StandardCharsets.UTF_8);
    }

    /** The verification code the stand-in last mailed to this address. */
    static String mailedCode(String email) throws Exception {
        // The address is quoted so characters such as the dot in example.com match literally, and
        // the six digits after Kod: are captured.
        Matcher matcher = Pattern.compile("To: " + Pattern.quote(email) + "\nSubject: [^\n]*\n\nKod: (\\d{6})").matcher(outbox());
        // The loop keeps the last match, so if several mails went to the same address the newest
        // code wins, and null is returned when none matched.
        String code = null;
        while (matcher.find()) code = matcher.group(1);
        return code;
    }

    /**
     * Types into the field with the given label in the dialog now showing, so the label must match
     * that dialog's field exactly.
     */
    private static void type(String label, String value) {
        Screen.field(dialog(), label).setText(value);
    }

    private static void reply(String toast) {
        // Waits until the latest toast has exactly this text, which is how the server's answer to
        // the preceding tap is detected.
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Taps the main screen's sign-in button, so the activity must be signed out, and returns the
     * e-mail address of the new account.
     */
    static String signIn(MainActivity activity) throws Exception {
        tap(root(activity), "Giriş Yap");
        return register(activity);
    }

    /** From the sign-in dialog: registers, verifies and signs in a new account. */
    static String register(MainActivity activity) throws Exception {
        // Eight characters of a random UUID make the address unique on each run, so registration
        // never meets an already used address.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        tap(dialog(), "Hesabım yok · Üye ol");
        type("E-posta", email);
        // kisa has four characters, under the minimum of eight, so the first submit must be
        // rejected by the toast asserted next, while uzun-sifre with ten passes.
        type("Şifre · en az 8 karakter", "kisa");
        tap(dialog(), "Ücretsiz üye ol");
        assertEquals("Şifreniz en az 8 karakter olmalı.", ShadowToast.getTextOfLatestToast());
        type("Şifre · en az 8 karakter", "uzun-sifre");
        tap(dialog(), "Ücretsiz üye ol");
        until(() -> text(dialog()).contains("E-postamı doğrula"));
        // Chooses a code that is sure to differ from the mailed one: if the mail holds 000000 then
        // 111111 is typed, otherwise 000000, so the wrong-code branch is always reached.
        type("Doğrulama kodu", "000000".equals(mailedCode(email)) ? "111111" : "000000");
        tap(dialog(), "E-postamı doğrula");
        until(() -> text(dialog()).contains("Kod hatalı"));
        // Dismisses the wrong-code message so the verification dialog is back for the right code.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        type("Doğrulama kodu", mailedCode(email));
        tap(dialog(), "E-postamı doğrula");
        reply("E-posta adresiniz doğrulandı. Giriş yapabilirsiniz.");
        type("E-posta", email);
        type("Şifre", "uzun-sifre");
        tap(dialog(), "Giriş yap");
        // Sign-in is complete once the account dialog offers sign-out, and its text must begin
        // with the title followed by this account's address.
        until(() -> text(dialog()).contains("Çıkış yap"));
        assertTrue(text(dialog()), text(dialog()).startsWith("Hesabım\n" + email));
        return email;
    }

    private static void grantNotifications(MainActivity activity) {
        // Grants the permission at the shadow application level only, so the app's own
        // notification switch still has to be turned on by the flow under test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void registerVerifyLoginAndForgot() throws Exception {
        MainActivity activity = start();
        String email = signIn(activity);
        assertEquals("Hesabım", activity.accountButton.getText().toString());
        assertTrue(activity.accounts.client.signedIn());
        // Reopens the sign-in dialog directly, for the reset and wrong-password checks on an
        // account that is known to exist.
        activity.accounts.auth(false);
        type("E-posta", email);
        tap(dialog(), "Şifremi unuttum");
        reply("Kayıtlıysa e-posta adresinize şifre yenileme bağlantısı gönderildi.");
        // The reset mail must have reached the outbox under this address with the password reset
        // subject.
        assertTrue(outbox().contains("To: " + email + "\nSubject: Şifre sıfırlama"));
        type("Şifre", "yanlis-sifre");
        tap(dialog(), "Giriş yap");
        until(() -> text(dialog()).contains("E-posta veya şifre hatalı."));
    }

    @Test
    public void accountSavesAnnouncementsOpensPasswordPageAndLogsOut() throws Exception {
        MainActivity activity = start();
        signIn(activity);
        // Flips the announcement checkbox before saving; reopening the dialog later must show it
        // unchecked, matching the preference that was saved.
        tap(dialog(), "Yönetici duyurularını almak istiyorum");
        tap(dialog(), "Duyuru tercihini kaydet");
        reply("Duyuru tercihiniz kaydedildi.");
        tap(dialog(), "Şifre değiştir");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://fiyatrehberi.example/hesabim.php", page.getDataString());
        tap(root(activity), "Hesabım");
        until(() -> text(dialog()).contains("Çıkış yap"));
        assertFalse(((CheckBox) Screen.find(dialog(), "Yönetici duyurularını almak istiyorum")).isChecked());
        tap(dialog(), "Çıkış yap");
        reply("Çıkış yapıldı.");
        // Sign-out must clear the client's session as well as restore the Giriş Yap label on the
        // account button.
        assertFalse(activity.accounts.client.signedIn());
        assertEquals("Giriş Yap", activity.accountButton.getText().toString());
    }

    @Test
    public void inboxCountsSelectsDeletesMarksReadAndOpensThePricedProduct() throws Exception {
        MainActivity activity = start();
        signIn(activity);
        AccountClient client = activity.accounts.client;
        // Saves a price alarm straight through the client for product 1 in city 35, so that after
        // refresh the unread badge is expected to reach 3.
        client.call("alarm_save", AccountClient.json("product_id", 1, "city_id", 35, "target", "40",
                "email_enabled", true, "push_enabled", true));
        activity.accounts.refresh();
        until(() -> "3".contentEquals(activity.accounts.badge.getText()));
        tap(root(activity), "Bildirimler");
        until(() -> text(dialog()).contains("Bildirimler · 3 okunmamış"));
        tap(dialog(), "Tümünü Seç");
        assertTrue(text(dialog()).contains("3 bildirim listeleniyor · 3 seçildi"));
        tap(dialog(), "Seçimi Kaldır");
        // Selecting two notices by their accessibility labels and deleting them leaves one of
        // three, which the list header, the toast and the badge must all show.
        tap(dialog(), "Bildirimi seç: Yeni marketler eklendi");
        tap(dialog(), "Bildirimi seç: Bayram çalışma saatleri");
        tap(dialog(), "Seçilenleri Sil");
        // Confirms the delete question; nothing is deleted before this press.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(dialog()).contains("1 bildirim listeleniyor"));
        assertEquals("2 bildirim silindi.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", activity.accounts.badge.getText().toString());
        // Opening the remaining price notice must both mark it read and switch to the product
        // detail in city 35, named İzmir, which hides the badge.
        tap(dialog(), "Oku ve ürüne git");
        until(() -> activity.detailMode && text(root(activity)).contains("Tam yağlı süt 1 L"));
        assertEquals(35, activity.city);
        assertEquals("İzmir", activity.cityName);
        assertTrue(text(root(activity)).contains("İzmir · 3 kayıtlı teklif"));
        until(() -> activity.accounts.badge.getVisibility() != android.view.View.VISIBLE);
        // A second alarm, on product 2 with target 500, gives one more unread notice to find after
        // going back to the main screen.
        client.call("alarm_save", AccountClient.json("product_id", 2, "city_id", 35, "target", "500",
                "email_enabled", true, "push_enabled", true));
        activity.onBackPressed();
        tap(root(activity), "Bildirimler");
        until(() -> text(dialog()).contains("1 okunmamış"));
        // Deletes a single notice through its own delete control, so the selection count stays at
        // 0.
        tap(dialog(), "Bildirimi sil: Fiyat düştü: Tam yağlı süt 1 L");
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(dialog()).contains("1 bildirim listeleniyor · 0 seçildi"));
        tap(dialog(), "Tümünü okundu işaretle");
        until(() -> text(dialog()).contains("· 0 okunmamış"));
    }

    @Test
    public void notificationSettingsEnableAlarmPreferencesAndDisable() throws Exception {
        MainActivity activity = start();
        signIn(activity);
        tap(dialog(), "Telefon bildirimlerini ayarla");
        tap(dialog(), "Bildirimleri aç");
        // The permission request must carry request code 72, which is passed back to
        // onRequestPermissionsResult with result 0, the granted value.
        assertEquals(72, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantNotifications(activity);
        activity.onRequestPermissionsResult(72, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("Bildirim izni verildi.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.accounts.mobileReady());
        tap(root(activity), "Hesabım");
        until(() -> text(dialog()).contains("Çıkış yap"));
        tap(dialog(), "Telefon bildirimlerini ayarla");
        // Toggles the e-mail channel off before saving, which the stored user object must show as
        // alarm_email false.
        tap(dialog(), "E-posta");
        tap(dialog(), "Alarm bildirim tercihlerini kaydet");
        reply("Alarm bildirim tercihleriniz kaydedildi.");
        assertFalse(activity.accounts.client.state().optJSONObject("user").optBoolean("alarm_email"));
        tap(dialog(), "Telefonun bildirim ayarlarını aç");
        // The settings button must start the system's app notification settings screen.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Reopens the notification settings dialog directly to switch phone notifications off,
        // after which mobileReady must be false.
        activity.accounts.notificationSettings();
        tap(dialog(), "Bildirimleri kapat");
        assertEquals("Telefon bildirimleri kapalı.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.accounts.mobileReady());
    }

    @Test
    public void priceAlarmAsksSignInThenWaitsForNotificationsSavesListsAndDeletes() throws Exception {
        MainActivity activity = start();
        tap(root(activity), "Fiyatları gör");
        until(() -> text(root(activity)).contains("Fiyat düşerse haber ver"));
        tap(root(activity), "Fiyat düşerse haber ver");
        // Without an account, tapping the alarm button only asks the user to sign in; the positive
        // button then leads into the sign-in dialog that register expects.
        assertTrue(text(dialog()).contains("Alarm kurmak için giriş yapın veya ücretsiz üye olun."));
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        register(activity);
        grantNotifications(activity);
        tap(root(activity), "Fiyat düşerse haber ver");
        // The system permission is granted, but the alarm still waits because the app's mobile
        // notifications were never enabled for this account.
        assertTrue(text(dialog()).contains("Fiyat alarmı için mobil bildirimler kapalı."));
        tap(dialog(), "Bildirimleri aç ve alarma dön");
        until(() -> text(dialog()).contains("Fiyat alarmı kur"));
        // The target price field comes prefilled as 31.25, which the alarm list later shows in
        // Turkish form as 31,25 ₺.
        assertEquals("31.25", Screen.field(dialog(), "Hedef fiyat (TL)").getText().toString());
        tap(dialog(), "Fiyat alarmı kur");
        reply("Fiyat alarmınız kuruldu.");
        activity.accounts.alarms();
        until(() -> text(dialog()).contains("Fiyat alarmlarım"));
        assertTrue(text(dialog()).contains("Türkiye geneli · 31,25 ₺ · Takip ediliyor"));
        tap(dialog(), "Alarmı kaldır");
        until(() -> text(dialog()).contains("Henüz fiyat alarmınız yok."));
        // Asks the server for the alarm list directly, so the removal is checked beyond the dialog
        // text, and no pending alarm may be left on the activity.
        JSONObject none = activity.accounts.client.call("alarms", new JSONObject());
        assertEquals(0, none.getJSONArray("alarms").length());
        assertNull(activity.accounts.pendingAlarm);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(manager.areNotificationsEnabled());
    }
}
