/*
 * Checks a JSON update manifest over HTTPS, offers a newer build in a dialog, downloads and
 * verifies the APK, then hands it to the system installer. Network and file work runs on one
 * background thread and posts its results back through the main-thread Handler, which owns all
 * dialog and flag state. The host activity must call resume and pause from its lifecycle and close
 * when done. Control flows check, validate, offer, download, verifyArchive, promptInstall,
 * install, with a detour through the install-permission settings that resume picks up afterwards.
 */
package tr.com.obvevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdater {
    static final String MANIFEST = "https://updates.example/downloads/android/update.json";
    /**
     * DAY is the snooze length used by later. MAX_APK is 41,943,040 bytes and caps both the
     * manifest's size_bytes and the bytes actually read.
     */
    static final long DAY = 86_400_000L, MAX_APK = 40L * 1024 * 1024;
    final Activity activity; final SharedPreferences prefs; final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * closed and cancelled are volatile because the worker thread polls them inside the download
     * loop. The other flags are read and written only on the main thread. A checkedElapsed of -1
     * means no check has run yet, so the first automatic check is not throttled.
     */
    AlertDialog dialog; ProgressDialog progress; JSONObject pending; volatile boolean closed, cancelled; boolean resumed, busy, ready, waitingSettings; long checkedElapsed = -1;
    /**
     * One shared Runnable instance lets removeCallbacks find and drop an already queued automatic
     * check.
     */
    final Runnable automatic = () -> check(false);

    AppUpdater(Activity activity, SharedPreferences prefs) { this.activity = activity; this.prefs = prefs; }
    int installedCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // On API 28+ the long version code is cast to int, which keeps only its low 32 bits.
        return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
    }
    /**
     * Returning from the install settings takes priority: it either continues the install or gives
     * up. Otherwise resume shows an offer that was deferred while paused, or the prompt for an
     * already verified download. It always replaces any queued automatic check with one 5000 ms
     * later.
     */
    void resume() { resumed = true; if (waitingSettings) { waitingSettings = false; if (installAllowed()) promptInstall(); else { ready = false; toast("Kurulum izni verilmedi. Güncelleme kontrolünden tekrar deneyebilirsiniz."); } } else if (!ready && pending != null) offer(pending); else if (ready) promptInstall(); main.removeCallbacks(automatic); main.postDelayed(automatic, 5000); }
    void pause() { resumed = false; main.removeCallbacks(automatic); }
    // Automatic checks run at most once an hour; manual checks always run.
    void check(boolean manual) {
        // A closed updater ignores every check.
        if (closed) return;
        if (busy) { if (manual) toast("Güncelleme kontrolü zaten sürüyor."); return; }
        // Example: the last check was at elapsed 1,000,000 ms and an automatic one fires at
        // 4,000,000. The gap of 3,000,000 is below 3,600,000, so it is skipped. elapsedRealtime
        // does not move when the wall clock is changed.
        if (!manual && (!resumed || (checkedElapsed >= 0 && SystemClock.elapsedRealtime() - checkedElapsed < 60L * 60_000))) return;
        // The timestamp is taken before the request, so a failed check still counts toward the
        // hour.
        busy = true; checkedElapsed = SystemClock.elapsedRealtime(); if (manual) toast("Güncellemeler kontrol ediliyor…");
        // The worker reads at most 65536 bytes, parses and validates them, and posts the outcome.
        // An automatic check stays quiet if this exact version code was postponed and its snooze
        // has not expired; a manual check ignores the snooze. A newer manifest is kept in pending
        // and shown only while resumed. Any exception (network, JSON or validation) just clears
        // busy.
        work.execute(() -> { try { byte[] b = request(MANIFEST, 65536); JSONObject m = new JSONObject(new String(b, "UTF-8")); validate(m); int installed = installedCode(); main.post(() -> { if (closed) return; busy = false; prefs.edit().putLong("update_checked", System.currentTimeMillis()).apply(); if (m.optInt("version_code") <= installed) { if (manual) status("Uygulamanız güncel", "Kullanılabilir yeni bir sürüm bulunmuyor."); return; } long until = prefs.getLong("update_later_until", 0); if (!manual && prefs.getInt("update_later_version", 0) == m.optInt("version_code") && until > System.currentTimeMillis()) return; pending = m; if (resumed) offer(m); }); } catch (Exception e) { main.post(() -> { if (closed) return; busy = false; if (manual) toast("Güncelleme bilgisi alınamadı. Bağlantınızı kontrol edip tekrar deneyin."); }); }});
    }
    /**
     * Missing or mistyped fields throw from the get* calls. Besides the field ranges, the APK URL
     * must use https on the fixed host with no port, user info, query or fragment, and its path
     * must match the file pattern. download repeats this validation.
     */
    void validate(JSONObject m) throws Exception { URI uri = new URI(m.getString("apk_url")); if (m.getInt("schema") != 1 || !activity.getPackageName().equals(m.getString("package_name")) || m.getInt("version_code") < 1 || m.getInt("min_sdk") < 24 || m.getInt("min_sdk") > Build.VERSION.SDK_INT || m.getString("version_name").length() > 40 || !m.getString("sha256").matches("[a-f0-9]{64}") || m.getLong("size_bytes") < 1024 || m.getLong("size_bytes") > MAX_APK || !"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().matches("/downloads/android/ObveVik-[A-Za-z0-9._-]+\\.apk")) throw new IOException("Invalid update manifest"); }
    /**
     * Redirects are not followed, so a 3xx response reaches the callers as a non-200 code and is
     * rejected.
     */
    HttpURLConnection connection(String address) throws IOException { HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("User-Agent", "ObveVikAndroid/update"); return c; }
    /**
     * Only an exact 200 is accepted, and the connection is released in every case.
     */
    byte[] request(String address, int max) throws Exception { HttpURLConnection c = connection(address); try { if (c.getResponseCode() != 200) throw new IOException("Update unavailable"); try (InputStream in = c.getInputStream()) { return Repository.read(in, max); } } finally { c.disconnect(); } }
    /**
     * If another dialog is showing or work is busy, it returns early and leaves pending set, so
     * resume can retry. Notes are limited to 8 entries of at most 240 characters each. Backing out
     * counts as "later", and dismissal clears the reference so the next dialog can open.
     */
    void offer(JSONObject m) { if (closed || !resumed || dialog != null || busy) return; pending = null; StringBuilder message = new StringBuilder("Yeni sürüm: ").append(m.optString("version_name")).append("\n\n"); JSONArray notes = m.optJSONArray("notes"); if (notes != null) for (int i = 0; i < Math.min(notes.length(), 8); i++) message.append("• ").append(notes.optString(i).substring(0, Math.min(240, notes.optString(i).length()))).append('\n'); message.append("\nGüncelleme kendi sunucumuzdan indirilir. Alışveriş listeniz ve il seçiminiz korunur."); dialog = new AlertDialog.Builder(activity).setTitle("Yeni güncelleme hazır").setMessage(message.toString()).setPositiveButton("Güncelle", (d, w) -> download(m)).setNegativeButton("Daha sonra", (d, w) -> later(m)).create(); dialog.setOnCancelListener(d -> later(m)); dialog.setOnDismissListener(d -> dialog = null); dialog.show(); }
    /**
     * The snooze applies to this version code only, so a manifest with a different code is offered
     * straight away.
     */
    void later(JSONObject m) { prefs.edit().putInt("update_later_version", m.optInt("version_code")).putLong("update_later_until", System.currentTimeMillis() + DAY).apply(); }
    void status(String title, String message) { if (!closed && resumed && dialog == null) { dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("Tamam", null).create(); dialog.setOnDismissListener(d -> dialog = null); dialog.show(); } }
    // Downloads to a temporary file, checks size, SHA-256, package and signer, then moves it into place.
    void download(JSONObject m) {
        // Resetting cancelled keeps an earlier cancel from aborting this download, and busy blocks
        // checks while it runs.
        if (busy || closed) return; busy = true; cancelled = false; ready = false;
        // Back cannot close the dialog. The cancel button only sets the flag, which the worker
        // sees on its next read.
        progress = new ProgressDialog(activity); progress.setTitle("Güncelleme indiriliyor"); progress.setMessage("İndirme ve imza doğrulaması yapılıyor."); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(false); progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "İptal", (d, w) -> cancelled = true); progress.show();
        work.execute(() -> {
            // Bytes go to a temporary file beside the target, which is replaced by rename only
            // after every check passes. Content-Type (before any ';') must equal the provider
            // MIME, and a declared length must equal size_bytes. A missing Content-Type throws and
            // shows the generic message. Progress is posted only when the percent changes: with
            // expected 2,000,000, total 16,384 gives 0 and 20,000 gives 1. On any failure the
            // temporary file is deleted.
            File target = UpdateApkProvider.file(activity), temporary = new File(target.getParentFile(), "update-download.apk"); HttpURLConnection c = null; try { validate(m); if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Storage unavailable"); c = connection(m.getString("apk_url")); long expected = m.getLong("size_bytes"); MessageDigest digest = MessageDigest.getInstance("SHA-256"); if (c.getResponseCode() != 200 || !UpdateApkProvider.MIME.equals(c.getContentType().split(";")[0])) throw new IOException("Invalid APK response"); if (c.getContentLengthLong() > 0 && c.getContentLengthLong() != expected) throw new IOException("Size mismatch"); try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) { byte[] buffer = new byte[16384]; long total = 0; int last = -1, read; while ((read = in.read(buffer)) != -1) { if (closed || cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled"); total += read; if (total > expected || total > MAX_APK) throw new IOException("Oversized APK"); digest.update(buffer, 0, read); out.write(buffer, 0, read); int percent = (int) (total * 100 / expected); if (percent != last) { last = percent; main.post(() -> { if (!closed && progress != null) progress.setProgress(percent); }); } } if (total != expected || !hex(digest.digest()).equals(m.getString("sha256"))) throw new IOException("APK integrity mismatch"); } verifyArchive(temporary, m); if (closed || cancelled) throw new InterruptedIOException("Cancelled"); if (!temporary.renameTo(target)) throw new IOException("Cannot save update"); main.post(() -> { if (closed) return; finishProgress(); busy = false; ready = true; if (resumed) promptInstall(); }); } catch (Exception e) { temporary.delete(); main.post(() -> { if (closed) return; finishProgress(); busy = false; toast(cancelled ? "Güncelleme indirmesi iptal edildi." : "Güncelleme doğrulanamadı veya indirilemedi. Daha sonra tekrar deneyin."); }); } finally { if (c != null) c.disconnect(); }
        });
    }
    /**
     * value & 255 avoids sign extension, so byte -1 becomes "ff"; output is lowercase, matching
     * the manifest's sha256 format.
     */
    static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte value : bytes) b.append(String.format(Locale.ROOT, "%02x", value & 255)); return b.toString(); }
    // The archive must be a newer build of this package signed with the same certificates as the installed app.
    void verifyArchive(File file, JSONObject m) throws Exception { PackageManager pm = activity.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed = pm.getPackageInfo(activity.getPackageName(), flags); if (apk == null || !activity.getPackageName().equals(apk.packageName)) throw new IOException("Wrong package"); long code = Build.VERSION.SDK_INT >= 28 ? apk.getLongVersionCode() : apk.versionCode; if (code != m.getInt("version_code") || code <= installedCode() || !m.getString("version_name").equals(apk.versionName) || apk.applicationInfo == null || apk.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Invalid version"); Signature[] apkSigs = Build.VERSION.SDK_INT >= 28 ? apk.signingInfo.getApkContentsSigners() : apk.signatures, installedSigs = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures; Set<String> left = new HashSet<>(), right = new HashSet<>(); for (Signature s : apkSigs) left.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))); for (Signature s : installedSigs) right.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))); if (left.isEmpty() || !left.equals(right)) throw new IOException("Signing certificate mismatch"); }
    /**
     * "Later" or cancel clears ready, so resume will not prompt again until another download
     * succeeds.
     */
    void promptInstall() { if (closed || !resumed || dialog != null || !ready) return; dialog = new AlertDialog.Builder(activity).setTitle("Güncelleme kuruluma hazır").setMessage("Dosyanın bütünlüğü ve uygulama imzası doğrulandı. Kurulum Android'in onay ekranında tamamlanacak.").setPositiveButton("Kurulumu başlat", (d, w) -> install()).setNegativeButton("Daha sonra", (d, w) -> ready = false).create(); dialog.setOnCancelListener(d -> ready = false); dialog.setOnDismissListener(d -> dialog = null); dialog.show(); }
    /**
     * Without permission it opens settings and sets waitingSettings, so resume rechecks on return.
     * ready is cleared before starting the installer, so coming back does not prompt again. The
     * URI is sent both as data and as ClipData alongside the read grant.
     */
    void install() { if (!installAllowed()) { waitingSettings = true; toast(Build.VERSION.SDK_INT >= 26 ? "Zincir Marketler için bu kaynaktan uygulama yüklemeye izin verin. Geri dönünce kuruluma devam edebilirsiniz." : "Güvenlik ayarlarında Bilinmeyen kaynaklar seçeneğini açıp geri dönün. Kurulumu yine siz onaylayacaksınız."); try { activity.startActivity(Build.VERSION.SDK_INT >= 26 ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())) : new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (ActivityNotFoundException e) { waitingSettings = false; ready = false; toast("Kurulum ayarları açılamadı."); } return; } Uri uri = UpdateApkProvider.uri(activity); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, UpdateApkProvider.MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("Zincir Marketler güncellemesi", uri)); try { ready = false; activity.startActivity(intent); } catch (ActivityNotFoundException | SecurityException e) { toast("Android kurulum ekranı açılamadı. Güncellemeyi web sitemizden de indirebilirsiniz."); } }
    /**
     * API 26+ checks this app's own install permission; older versions read the global setting,
     * which defaults to 0.
     */
    boolean installAllowed() { return Build.VERSION.SDK_INT >= 26 ? activity.getPackageManager().canRequestPackageInstalls() : Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0; }
    /**
     * Toasts are dropped while paused or closed, including failure messages from background work.
     */
    void toast(String text) { if (!closed && resumed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    void finishProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    /**
     * Setting both flags stops the download loop. Removing every Handler message drops posted
     * results and the automatic check, and shutdownNow interrupts the worker.
     */
    void close() { closed = cancelled = true; main.removeCallbacksAndMessages(null); work.shutdownNow(); finishProgress(); if (dialog != null) { dialog.dismiss(); dialog = null; } }
}
