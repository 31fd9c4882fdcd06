/*
 * Runs the in-app updater through whole flows under Robolectric, with the manifest and archive
 * served from files under the directory named by the stubs.run property. Most tests start the
 * activity and advance the main looper five seconds so work delayed after resume, including the
 * automatic check, can run, then wait with Screen.until for dialogs that depend on worker-thread
 * replies. Before downloading, a test gives the archive's and the installed app's package info the
 * same signer. The tamper test changes the served file and restores it in a finally block. The
 * last test drives UpdateApkProvider on its own, with no activity.
 */
package tr.com.obvevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.obvevik.mobile.Screen.dialog;
import static tr.com.obvevik.mobile.Screen.root;
import static tr.com.obvevik.mobile.Screen.tap;
import static tr.com.obvevik.mobile.Screen.text;
import static tr.com.obvevik.mobile.Screen.until;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-23: update check, offer, download and install prompt against the update stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static MainActivity resumedFiveSeconds() {
        MainActivity activity = Screen.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    @Test
    public void automaticCheckOffersTheNewVersionAndLaterPostponesIt() {
        MainActivity activity = resumedFiveSeconds();
        // The offer comes from a background reply, so the test waits for it rather than reading
        // the dialog at once.
        until(() -> text(dialog()).contains("Yeni güncelleme hazır"));
        assertTrue(text(dialog()).contains("Yeni sürüm: 1.2.5"));
        // Pressing the negative (later) button stores the offered version as 125 under
        // update_later_version.
        Screen.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(125, activity.preferences.getInt("update_later_version", 0));
        // A second activity reads the same preferences; the postponed version 125 must not be
        // offered again.
        MainActivity again = resumedFiveSeconds();
        // Waiting for busy to clear and checkedElapsed to reach zero or more makes sure a check
        // has actually run before asserting no dialog opened.
        until(() -> !again.updater.busy && again.updater.checkedElapsed >= 0);
        assertFalse(again.updater.dialog != null);
    }

    @Test
    public void manualCheckSaysUpToDateWhenTheInstalledVersionIsNotOlder() {
        MainActivity activity = Screen.start();
        // Setting the installed version code to 125, the offered version, makes the installed app
        // no older than the offer.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.setLongVersionCode(125);
        // The manual check is reached through the markets screen and the about dialog, whose
        // negative button starts it here.
        tap(root(activity), "Marketler");
        tap(root(activity), "Uygulama hakkında");
        Screen.press(AlertDialog.BUTTON_NEGATIVE);
        until(() -> text(dialog()).contains("Uygulamanız güncel"));
    }

    /**
     * Robolectric's PackageManager parses the archive but cannot collect its certificates
     * (StrictJarFile's native zip reading is missing), so the archive's PackageInfo, parsed by the
     * real parser without certificates, and the installed app get the stand-in's signer through
     * the shadows.
     */
    private static void signedByStandIn(MainActivity activity) throws Exception {
        // Paths.get throws on a null first argument, so this test needs the stubs.run property
        // set.
        Signature signer = new Signature(Files.readAllBytes(Paths.get(System.getProperty("stubs.run"), "signer.der")));
        PackageManager manager = activity.getPackageManager();
        // Fetching the manifest and then its apk_url through the updater's own request means the
        // archive parsed here is the one the app will download.
        JSONObject manifest = new JSONObject(new String(activity.updater.request(AppUpdater.MANIFEST, 65536), "UTF-8"));
        File served = new File(activity.getCacheDir(), "served.apk");
        Files.write(served.toPath(), activity.updater.request(manifest.getString("apk_url"), 1 << 22));
        // Flags 0 parses only the basic package fields; signingInfo is filled in by hand below.
        PackageInfo archive = manager.getPackageArchiveInfo(served.getPath(), 0);
        PackageInfo installed = shadowOf(manager).getInternalMutablePackageInfo(activity.getPackageName());
        for (PackageInfo info : new PackageInfo[]{archive, installed}) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        }
        // The signed archive info is registered under the temporary download path,
        // update-download.apk beside the final file, so the package manager hands it back when
        // asked about the download.
        File temporary = new File(UpdateApkProvider.file(activity).getParentFile(), "update-download.apk");
        shadowOf(manager).setPackageArchiveInfo(temporary.getAbsolutePath(), archive);
    }

    @Test
    public void downloadVerifiesThenTheInstallPromptStartsTheInstaller() throws Exception {
        MainActivity activity = resumedFiveSeconds();
        until(() -> text(dialog()).contains("Yeni güncelleme hazır"));
        signedByStandIn(activity);
        // Accepting the offer starts the download; the ready-to-install dialog follows once it has
        // been saved.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(dialog()).contains("Güncelleme kuruluma hazır"));
        // The kept file's length equals the served archive's size, so the whole download reached
        // the provider's file.
        assertEquals(Files.size(Paths.get(System.getProperty("stubs.run"), "apk", "ObveVik-1.2.5.apk")),
                UpdateApkProvider.file(activity).length());
        // Granting install permission through the shadow lets the next positive press go on to
        // start the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        // The installer gets a view intent for the provider's content URI, with the archive MIME
        // type and a read grant, so it opens the file through the provider.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateApkProvider.uri(activity), install.getData());
        assertEquals(UpdateApkProvider.MIME, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileChangedAfterTheManifestFailsAndLeavesNothing() throws Exception {
        MainActivity activity = resumedFiveSeconds();
        until(() -> text(dialog()).contains("Yeni güncelleme hazır"));
        Path apk = Paths.get(System.getProperty("stubs.run"), "apk", "ObveVik-1.2.5.apk");
        byte[] original = Files.readAllBytes(apk);
        try {
            byte[] changed = original.clone();
            // XOR with 1 flips the lowest bit of the middle byte, so the size stays the same and
            // only a content check can catch the change.
            changed[changed.length / 2] ^= 1;
            Files.write(apk, changed);
            Screen.press(AlertDialog.BUTTON_POSITIVE);
            until(() -> !activity.updater.busy);
        } finally {
            // Restoring in finally leaves the served archive intact for other tests even if the
            // wait times out.
            Files.write(apk, original);
        }
        assertEquals("Güncelleme doğrulanamadı veya indirilemedi. Daha sonra tekrar deneyin.",
                ShadowToast.getTextOfLatestToast());
        // An empty listing shows the failed download, temporary file included, was removed; the
        // directory must still exist, as list() on a missing one gives null and fails the
        // comparison.
        assertArrayEquals(new String[0], UpdateApkProvider.file(activity).getParentFile().list());
    }

    @Test
    public void providerOpensTheOneFileReadOnlyAndAnswersNameAndSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".updates"; the resolver query below reaches this
        // provider only if uri(context) uses the same authority.
        UpdateApkProvider provider = Robolectric.setupContentProvider(UpdateApkProvider.class,
                context.getPackageName() + ".updates");
        Uri uri = UpdateApkProvider.uri(context);
        File file = UpdateApkProvider.file(context);
        // mkdirs must create the directory, so it must not exist yet in the fresh test
        // application.
        assertTrue(file.getParentFile().mkdirs());
        // 2048 zero bytes give a known size to check in both the descriptor and the SIZE column.
        Files.write(file.toPath(), new byte[2048]);
        try (ParcelFileDescriptor descriptor = provider.openFile(uri, "r")) {
            assertEquals(2048, descriptor.getStatSize());
        }
        // Any mode other than read-only is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "w"));
        // A URI with extra characters is not the one exported file and is refused the same way.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri + "x"), "r"));
        // insert and delete both throw, so the provider cannot be written through.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("ObveVik-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2048, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(UpdateApkProvider.MIME, provider.getType(uri));
        assertTrue(file.delete());
        // Once the file is gone, query returns null instead of a row.
        assertNull(provider.query(uri, null, null, null, null));
    }
}
