// Stand-in for a received push message; the app reads none of its fields.
package com.google.firebase.messaging;

public class RemoteMessage {
}
