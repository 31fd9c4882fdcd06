/*
 * Keeps a per-install device identity and session as one JSON record, encrypted with AES-GCM under
 * an Android Keystore key and stored in SharedPreferences, and uses it to sign JSON POST requests
 * to a single account endpoint. Every read goes through state(), and every change is a
 * read-modify-save under LOCK, so concurrent updates do not overwrite each other. Network work
 * runs on the single IO thread, with callbacks posted back to the main thread. Login and me
 * responses refresh the stored token and user. Notification settings drive device sync, a periodic
 * job and poll(), which posts new inbox notices and advances last_notice.
 */
package tr.com.obvevik.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountClient {
    private static final String API = "https://shop.example/account_api.php";
    private static final String ALIAS = "zm-account-v1";
    /**
     * Static, so read-modify-save sequences from every AccountClient instance are serialized, not
     * just those on one object.
     */
    static final Object LOCK = new Object();
    /**
     * One worker thread, so requests and syncs run strictly in the order they were submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    final Context context;
    final SharedPreferences prefs;

    interface Callback { void done(JSONObject response, String error); }

    AccountClient(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the decrypted record, or a fresh identity when none is stored. Any failure in
     * decoding, decrypting (for example a lost key or a tag mismatch) or parsing deletes the vault
     * and starts over, which drops the token and settings too.
     */
    JSONObject state() {
        synchronized (LOCK) { try {
            String encoded = prefs.getString("vault", "");
            if (encoded.isEmpty()) return fresh();
            // Stored as a 12-byte IV followed by the ciphertext
            byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
            return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), "UTF-8"));
        } catch (Exception error) {
            prefs.edit().remove("vault").apply();
            return fresh();
        } }
    }

    /**
     * Generates a random UUID as device_id and 32 random bytes as a 64-character hex
     * device_secret, then saves them at once so later state() calls return the same identity.
     */
    JSONObject fresh() {
        JSONObject value = new JSONObject();
        try {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder secret = new StringBuilder();
            // Masking with 255 turns a signed byte such as -1 into 255, so it formats as "ff"
            // rather than a sign-extended value.
            for (byte item : bytes) secret.append(String.format(Locale.ROOT, "%02x", item & 255));
            value.put("device_id", UUID.randomUUID().toString());
            value.put("device_secret", secret.toString());
            save(value);
            return value;
        } catch (Exception error) {
            throw new IllegalStateException("Cihaz kaydı oluşturulamadı", error);
        }
    }

    /**
     * Creates the key lazily on first use, under the same alias as the preferences file,
     * restricted to GCM with no padding for encrypt and decrypt.
     */
    SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    void save(JSONObject value) {
        synchronized (LOCK) { try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one. It is read back with getIV() and
            // prefixed to the ciphertext, which is the layout state() splits apart.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.toString().getBytes("UTF-8"));
            byte[] iv = cipher.getIV();
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            // commit() writes synchronously and reports failure, so a failed write becomes an
            // exception instead of being silently lost.
            if (!prefs.edit().putString("vault", Base64.encodeToString(combined, Base64.NO_WRAP)).commit()) {
                throw new IOException("storage");
            }
        } catch (Exception error) { throw new IllegalStateException("Oturum güvenli olarak kaydedilemedi", error); } }
    }

    /**
     * Mutates the caller's payload by adding the action and the device credentials. The bearer
     * token is access_token once signed in, otherwise device_secret.
     */
    JSONObject call(String action, JSONObject payload) throws Exception {
        JSONObject state = state();
        payload.put("action", action);
        payload.put("device_id", state.getString("device_id"));
        payload.put("device_secret", state.getString("device_secret"));
        HttpURLConnection connection = (HttpURLConnection) new URL(API).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + state.optString("access_token", state.getString("device_secret")));
            try (OutputStream stream = connection.getOutputStream()) { stream.write(payload.toString().getBytes("UTF-8")); }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is parsed, and its "error" field becomes
            // the exception message.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (stream == null) throw new IOException("Bağlantı kurulamadı.");
                // Passes a limit of 512 * 1024 bytes to Repository.read.
                JSONObject response = new JSONObject(new String(Repository.read(stream, 512 * 1024), "UTF-8"));
                if (status >= 400) throw new IOException(response.optString("error", "İşlem tamamlanamadı."));
                // Re-reads state under LOCK so changes made during the request survive. Resetting
                // last_notice to 0 makes poll() treat every notice with a positive id as new for
                // this session.
                if (action.equals("login") && response.has("access_token")) { synchronized (LOCK) {
                    JSONObject current = state();
                    current.put("access_token", response.getString("access_token"));
                    current.put("user", response.getJSONObject("user"));
                    current.put("last_notice", 0);
                    save(current);
                } }
                if (action.equals("me") && response.has("user")) { synchronized (LOCK) {
                    JSONObject current = state();
                    // An explicit null user means the session ended on the server, so the token
                    // and user are cleared. A response without a "user" key is skipped by the
                    // check above.
                    if (response.isNull("user")) { current.remove("access_token"); current.remove("user"); }
                    else current.put("user", response.getJSONObject("user"));
                    save(current);
                } }
                return response;
            }
        } finally { connection.disconnect(); }
    }

    void request(String action, JSONObject payload, Callback callback) {
        IO.execute(() -> {
            JSONObject response = null; String error = null;
            try { response = call(action, payload); }
            catch (Exception exception) { error = exception.getMessage() == null ? "Bağlantı kurulamadı." : exception.getMessage(); }
            // Copies the results into effectively final locals so the main-thread lambda can
            // capture them.
            JSONObject output = response; String failure = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.done(output, failure));
        });
    }

    /**
     * Builds an object from alternating keys and values, e.g. json("a", 1, "b", 2) gives
     * {"a":1,"b":2}. An odd count or a non-String key throws IllegalArgumentException.
     */
    static JSONObject json(Object... values) {
        JSONObject output = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) output.put((String) values[index], values[index + 1]); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
        return output;
    }

    boolean signedIn() { return state().has("access_token"); }
    /**
     * True only when notifications are enabled system-wide and, on API 33 and above,
     * POST_NOTIFICATIONS has been granted.
     */
    boolean permitted() { return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED); }
    /**
     * Sends opted_in as true only when both the stored flag and permitted() agree. announcements
     * defaults to true, and failures are dropped.
     */
    void sync() { IO.execute(() -> { try { JSONObject state = state(); call("device", json("fcm_token", state.optString("fcm_token"), "opted_in", permitted() && state.optBoolean("opted_in"), "announcements", state.optBoolean("announcements", true))); } catch (Exception ignored) { } }); }
    void token(String token) { synchronized (LOCK) { try { JSONObject current = state(); current.put("fcm_token", token); save(current); } catch (Exception ignored) { } } sync(); }
    /**
     * Saves first, then syncs, so the queued sync reads the new values. It also reschedules the
     * job to match.
     */
    void opt(boolean enabled, boolean announcements) { synchronized (LOCK) { try { JSONObject current = state(); current.put("opted_in", enabled); current.put("announcements", announcements); save(current); } catch (Exception ignored) { } } sync(); schedule(); }
    void logout(Callback callback) {
        request("logout", new JSONObject(), (response, error) -> {
            // Runs whether or not the server call succeeded, then clears the local session, turns
            // off opt-in, resets last_notice and cancels every posted notification. The callback
            // always gets a null error.
            synchronized (LOCK) { try { JSONObject current = state(); current.remove("access_token"); current.remove("user"); current.put("opted_in", false); current.put("last_notice", 0); save(current); ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); } catch (Exception ignored) { } }
            sync(); schedule(); callback.done(response, null);
        });
    }
    void schedule() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed job id 3103 makes scheduling replace the existing job and cancel remove it.
        // The job runs every 15 minutes and persists across reboots.
        if (state().optBoolean("opted_in") && permitted()) scheduler.schedule(new JobInfo.Builder(3103, new ComponentName(context, NoticeJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000).setPersisted(true).build());
        else scheduler.cancel(3103);
    }

    /**
     * Does nothing unless the user opted in and notifications are permitted.
     */
    void poll(boolean notifications) throws Exception {
        if (!state().optBoolean("opted_in") || !permitted()) return;
        // Refreshing the user first lets the alarm_push and announcements settings below reflect
        // the server, and may clear the session.
        if (signedIn()) call("me", new JSONObject());
        JSONObject state = state();
        JSONObject inbox = call("inbox", new JSONObject());
        // With notifications false the inbox is still fetched, but nothing is posted and
        // last_notice stays unchanged.
        if (!notifications) return;
        JSONArray notices = inbox.optJSONArray("notifications");
        // highest includes skipped notices, so they are not reconsidered. For example, with last 5
        // and ids 9, 7 and 6 where 7 is read, 9 and 6 are posted and 9 is stored.
        long last = state.optLong("last_notice", 0), highest = last;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("zm-alerts", "Fiyat alarmları ve duyurular", NotificationManager.IMPORTANCE_DEFAULT));
        // Captured before posting, so a logout or re-login during the loop can be detected.
        String boundToken = state().optString("access_token", "");
        for (int index = notices == null ? -1 : notices.length() - 1; index >= 0; index--) {
            JSONObject notice = notices.getJSONObject(index);
            long id = notice.getLong("id"); highest = Math.max(highest, id);
            JSONObject user = state().optJSONObject("user"); boolean price = notice.optString("kind").equals("price");
            // Skips notices already seen, already read, with mobile_enabled set to 0, or whose
            // kind is turned off: price alarms through the user's alarm_push, and other kinds
            // through the device or user announcements flags.
            if (id <= last || !notice.isNull("read_at") || notice.optInt("mobile_enabled", 1) == 0 || (price && user != null && !user.optBoolean("alarm_push", true)) || (!price && (!state().optBoolean("announcements", true) || (user != null && !user.optBoolean("announcements", true))))) continue;
            if (!boundToken.equals(state().optString("access_token", ""))) return;
            Intent intent = new Intent(context, MainActivity.class).putExtra("open_inbox", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notice id as both request code and notification id gives each notice its
            // own PendingIntent and slot. Posting the same id again replaces the earlier one.
            PendingIntent pending = PendingIntent.getActivity(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "zm-alerts") : new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(notice.optString("title")).setContentText(notice.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(notice.optString("body"))).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setColor(MainActivity.PINK);
            manager.notify((int) id, builder.build());
        }
        synchronized (LOCK) { JSONObject current = state();
        // If the session changed while polling, last_notice is not advanced, so the new session is
        // not affected by this poll.
        if (!boundToken.equals(current.optString("access_token", ""))) return;
        current.put("last_notice", highest);
        save(current); }
    }
}
