/*
 * Checks background notices: NoticeService storing a push token and posting notices when a message
 * arrives, NoticeJob doing the same work from a job, and AccountClient's stored state and poll
 * filtering. optIn runs before each test, granting the notification permission, opting in with
 * both flags and waiting for the queued work, so every test starts with an opted-in client on the
 * application's preferences. drain waits on AccountClient.IO, posted reads what the shadow
 * NotificationManager holds, and the last_notice value in client state is what keeps a notice from
 * being posted twice.
 */
package tr.com.obvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21 (background notices through NoticeService and NoticeJob) and the AccountClient rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private Application app;
    private AccountClient client;

    @Before
    public void optIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        client = new AccountClient(app);
        client.opt(true, true);
        drain();
    }

    private static void drain() throws Exception {
        // Returns only once a no-op submitted to AccountClient.IO has run; tests use it to let
        // earlier queued client work finish before asserting.
        AccountClient.IO.submit(() -> { }).get();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void serviceSyncsTheTokenAndPostsNewNoticesOnce() throws Exception {
        NoticeService service = Robolectric.setupService(NoticeService.class);
        service.onNewToken("push-token-1");
        drain();
        assertEquals("push-token-1", client.state().optString("fcm_token"));
        service.onMessageReceived(new RemoteMessage());
        // Two notices are posted and last_notice moves to 2, so the second message finds nothing
        // new and the count stays at 2.
        assertEquals(2, posted().size());
        assertEquals("Yeni marketler eklendi", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, client.state().optLong("last_notice"));
        service.onMessageReceived(new RemoteMessage());
        assertEquals(2, posted().size());
        // Opening the activity with the first notice's saved tap intent must bring up the inbox
        // showing both notices unread.
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screen.until(() -> Screen.text(Screen.dialog()).contains("Bildirimler · 2 okunmamış"));
    }

    @Test
    public void jobSyncsAndPollsInTheBackground() throws Exception {
        NoticeJob job = Robolectric.setupService(NoticeJob.class);
        // onStartJob must return true, and the job's background work then posts the same two
        // notices.
        assertTrue(job.onStartJob(null));
        drain();
        drain();
        assertEquals(2, posted().size());
        assertEquals(2, client.state().optLong("last_notice"));
    }

    @Test
    public void vaultSurvivesANewClientAndABrokenOneStartsOver() {
        String device = client.state().optString("device_id");
        assertEquals(device, new AccountClient(app).state().optString("device_id"));
        // A vault string that cannot be read makes the next client start over with a new device
        // id, which the older client then reads too.
        client.prefs.edit().putString("vault", "not-a-vault").commit();
        String fresh = new AccountClient(app).state().optString("device_id");
        assertNotEquals(device, fresh);
        assertEquals(fresh, client.state().optString("device_id"));
    }

    @Test
    public void pollSkipsReadMutedAndSwitchedOffNotices() throws Exception {
        // Notice 2 is marked read first, so the poll posts only one notice yet still advances
        // last_notice to 2.
        client.call("read", AccountClient.json("id", 2));
        client.poll(true);
        assertEquals(1, posted().size());
        assertEquals(2, client.state().optLong("last_notice"));
        JSONObject state = client.state();
        state.put("last_notice", 0);
        client.save(state);
        // Polling with false must leave last_notice where it was set, at 0.
        client.poll(false);
        assertEquals(0, client.state().optLong("last_notice"));
        // With the second opt flag off the poll moves last_notice back to 2 without posting
        // anything, and with the first flag off nothing more is posted either.
        client.opt(true, false);
        drain();
        client.poll(true);
        assertEquals(1, posted().size());
        assertEquals(2, client.state().optLong("last_notice"));
        client.opt(false, true);
        drain();
        client.poll(true);
        assertEquals(1, posted().size());
    }
}
