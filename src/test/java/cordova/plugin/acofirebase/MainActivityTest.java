/*
 * Robolectric tests of MainActivity: a first launch sets up the window flags, the web content, the
 * notification channels and the plugin, and each launch or new intent with a "data" extra fills
 * the plugin's message slot that fits the message.
 */
package cordova.plugin.acofirebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestBase {
    @Test
    public void launchShowsOverLockScreenLoadsContentAndInitialisesThePlugin() throws Exception {
        // The flag is static; clearing it makes this launch initialise the plugin again and log
        // its creation.
        AcoFirebasePlugin.isPluginInitialized = false;
        // With this extra, the activity moves its task to the back once it is set up.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = launch(intent);

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The Firebase token is logged under the "Firebase" tag with a "token " prefix.
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.startsWith("token ")));
        WebView view = (WebView) AcoFirebasePlugin.instance.webView.getView();
        assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());

        assertTrue(AcoFirebasePlugin.isPluginInitialized);
        NotificationManager manager = notificationManager();
        assertNotNull(manager.getNotificationChannel("NOTIFICATION_CHANNEL"));
        assertNotNull(manager.getNotificationChannel(AcoFirebasePlugin.CALLING_CHANNEL_ID));
        String logs = exec("getLogs");
        assertTrue(logs, logs.contains("PLUGIN CREATED"));
        assertTrue(logs, logs.contains("BATTERY OPTIMIZATIONS"));
    }

    @Test
    public void resumeWithDataFillsTheMessageSlotsAndClearsNotifications() throws Exception {
        AcoFirebasePlugin.callingMessage = null;
        AcoFirebasePlugin.endMessage = null;
        AcoFirebasePlugin.ipioMessage = null;
        // This stray notification must be gone once the activity has resumed.
        notificationManager().notify(7, new Notification());
        Intent call = new Intent(Intent.ACTION_VIEW).putExtra("data", message("{\"order\":\"Incoming call\",\"devId\":\"d1\"}"));
        MainActivity activity = launch(call);

        assertEquals(0, shadowOf(notificationManager()).size());
        // The activity removes the data extra once it has been read.
        assertFalse(activity.getIntent().hasExtra("data"));
        String answer = exec("getMessageData");
        assertTrue(answer, answer.startsWith("S01 s{") && answer.contains("\"order\":\"Incoming call\""));
        // resetMessageData empties the slot, and getMessageData then answers the string "null".
        assertEquals("S01 n1", exec("resetMessageData"));
        assertEquals("S01 snull", exec("getMessageData"));

        reopen(new Intent(Intent.ACTION_VIEW).putExtra("data", message("{\"order\":\"End call\"}")));
        assertTrue(exec("getEndMessage").contains("\"order\":\"End call\""));
        assertEquals("S01 n1", exec("resetEndMessage"));
        assertEquals("S01 snull", exec("getEndMessage"));

        // An input message without notificationTap is not put into the input slot.
        reopen(new Intent(Intent.ACTION_VIEW).putExtra("data", message("{\"inNumber\":1}")));
        assertEquals("S01 snull", exec("getChangeIpioInputMessage"));
        // With notificationTap set, the input message is stored and tagged as tapped from the
        // background.
        reopen(new Intent(Intent.ACTION_VIEW).putExtra("notificationTap", true)
                .putExtra("data", message("{\"devId\":\"d1\",\"inNumber\":1}")));
        answer = exec("getChangeIpioInputMessage");
        assertTrue(answer, answer.contains("\"devId\":\"d1\"") && answer.contains("\"tap\":\"background\""));
        // Reading the input message empties its slot, and the incoming-call slot was never filled
        // by it.
        assertEquals("S01 snull", exec("getChangeIpioInputMessage"));
        assertEquals("S01 snull", exec("getMessageData"));
    }
}
