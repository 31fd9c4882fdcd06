/*
 * Handles push messaging: a new token is passed to the account client, and any incoming message
 * triggers a notice poll.
 */
package tr.com.obvevik.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class NoticeService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        new AccountClient(this).token(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AccountClient client = new AccountClient(this);
        try {
            // Poll failures are dropped; the push only serves as a trigger.
            client.poll(true);
        } catch (Exception ignored) {
        }
    }
}
