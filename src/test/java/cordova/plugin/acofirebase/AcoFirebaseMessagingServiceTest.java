/*
 * Robolectric tests that feed pushes to AcoFirebaseMessagingService.onMessageReceived and check
 * where each one ends up: the plugin's static message slots, an activity intent, a notification, a
 * Cordova callback or the plugin's log table. Every push comes from push, which puts JSON in the
 * "data" field and a fixed title and body beside it. The activity is launched before the service
 * is built, so the bridge that exec, send and await use is already in place. The plugin slots are
 * static and outlive a single test, so tests set the ones they check before sending.
 */
package cordova.plugin.acofirebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class AcoFirebaseMessagingServiceTest extends AppTestBase {
    private Application app;
    private AcoFirebaseMessagingService service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        launch(new Intent(Intent.ACTION_MAIN));
        service = Robolectric.buildService(AcoFirebaseMessagingService.class).create().get();
    }

    @Test
    public void incomingCallRecordsTheTimeAndOpensMainActivityWithTheMessage() throws Exception {
        // The slots are static, so earlier tests may have filled them; endMessage is filled on
        // purpose to show that an incoming call empties it.
        AcoFirebasePlugin.incomingCallTimestamp = 0;
        AcoFirebasePlugin.callingMessage = null;
        AcoFirebasePlugin.endMessage = storedMessage("{\"order\":\"End call\"}");
        // Before any call, the timestamp comes back as the string "0" (the "s" marks a string
        // payload).
        assertEquals("S01 s0", exec("getIncomingCallTimestamp"));
        // Taken before the push, this lower bound and the clock read after it bracket the recorded
        // call time.
        long before = System.currentTimeMillis();

        service.onMessageReceived(push("{\"order\":\"Incoming call\",\"devId\":\"d1\"}"));

        assertNull(AcoFirebasePlugin.endMessage);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The service starts the activity from a non-activity context, and Android needs a
        // new-task flag for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The started intent only reaches the plugin slots once the running singleTop activity
        // receives it.
        reopen(started);
        String answer = exec("getMessageData");
        // The title comes from the push's own "title" field, not from the JSON in "data".
        assertTrue(answer, answer.contains("\"order\":\"Incoming call\"") && answer.contains("\"title\":\"AcoGo\""));
        // Drops the "S01 s" prefix so the rest can be parsed as epoch milliseconds.
        long time = Long.parseLong(exec("getIncomingCallTimestamp").substring("S01 s".length()));
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void callbacksKeepReceivingTheirMessages() throws Exception {
        // Registers the three callbacks without waiting; each id is awaited later, once a matching
        // push has arrived.
        String endCall = send("onEndCall", "[]");
        String endPreview = send("onEndPreview", "[]");
        String output = send("onChangeIpioOutput", "[]");
        // Filled beforehand to show that an End call push empties the incoming-call slot.
        AcoFirebasePlugin.callingMessage = storedMessage("{\"order\":\"Incoming call\"}");

        service.onMessageReceived(push("{\"order\":\"End call\",\"devId\":\"d1\"}"));
        assertNull(AcoFirebasePlugin.callingMessage);
        assertEquals("d1", AcoFirebasePlugin.endMessage.data.devId);
        String answer = await(endCall);
        // The "1" after "S" is Cordova's keep-callback flag, and a JSON object payload has no type
        // prefix, hence "S11 {".
        assertTrue(answer, answer.startsWith("S11 {") && answer.contains("\"order\":\"End call\""));
        // A second End call reaches the same id, so the callback is still registered after its
        // first result.
        service.onMessageReceived(push("{\"order\":\"End call\",\"devId\":\"d2\"}"));
        assertTrue(await(endCall).contains("\"devId\":\"d2\""));

        service.onMessageReceived(push("{\"order\":\"End preview\"}"));
        assertTrue(await(endPreview).contains("\"order\":\"End preview\""));
        // This push has no "order", only "outNumber", and it is routed to the onChangeIpioOutput
        // callback.
        service.onMessageReceived(push("{\"outNumber\":3}"));
        assertTrue(await(output).contains("\"outNumber\":3"));
    }

    @Test
    public void inputMessageOpensTheAppInForegroundAndNotifiesInBackground() throws Exception {
        // The process lifecycle is driven by hand: ON_START stands for foreground and ON_STOP for
        // background.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        service.onMessageReceived(push("{\"inNumber\":1,\"devId\":\"d1\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getStringExtra("data").contains("\"inNumber\":1"));

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        service.onMessageReceived(push("{\"inNumber\":2,\"devId\":\"d2\",\"title\":\"Gate\",\"body\":\"Ring\"}"));
        // Moves the main looper clock 5 ms on between the two background pushes; the test then
        // expects two separate notifications, not one replacing the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.onMessageReceived(push("{\"inNumber\":3,\"devId\":\"d3\",\"title\":\"Lift\",\"body\":\"Ring\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = notificationManager();
        assertEquals(2, shadowOf(notifications).size());
        Intent tapped = null;
        // Firing each notification's content intent and comparing titles checks that every tap
        // opens the app with its own push, not with the other one.
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            assertEquals(AcoFirebasePlugin.CALLING_CHANNEL_ID, shown.getChannelId());
            assertEquals("Ring", shown.extras.getString(Notification.EXTRA_TEXT));
            shown.contentIntent.send();
            tapped = shadowOf(app).getNextStartedActivity();
            String title = shown.extras.getString(Notification.EXTRA_TITLE);
            assertTrue(title, tapped.getStringExtra("data").contains("\"title\":\"" + title + "\""));
        }

        // Reopening with the last tapped intent shows the input message being stored with "tap"
        // set to "background".
        reopen(tapped);
        String answer = exec("getChangeIpioInputMessage");
        assertTrue(answer, answer.contains("\"inNumber\":") && answer.contains("\"tap\":\"background\""));
    }

    @Test
    public void destroyedServiceStopsWatchingTheProcess() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        // Creating and destroying a second service must leave the observer count as it was, so
        // whatever observer it adds in create is gone after destroy.
        Robolectric.buildService(AcoFirebaseMessagingService.class).create().destroy();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void messagesWithoutParsableDataAreDropped() throws Exception {
        AcoFirebasePlugin.endMessage = null;
        // Three malformed pushes: no "data" field at all, truncated JSON, and plain text that is
        // not JSON.
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("title", "AcoGo").build());
        service.onMessageReceived(push("{\"order\":\"End call\""));
        service.onMessageReceived(push("Incoming call"));

        assertNull(AcoFirebasePlugin.endMessage);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void processAndNetworkChangesAreLogged() throws Exception {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Going to foreground and then to background logs one line for each state, as checked at
        // the end.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is given a validated, internet-capable cellular transport.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        // The phone-state permission is granted so the cellular network type can be read and
        // logged as LTE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The legacy connectivity broadcast is sent and then delivered by idling the main looper.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        String logs = exec("getLogs");
        assertTrue(logs, logs.contains("NETWORK BECAME AVAILABLE") && logs.contains("MOBILE NETWORK IS LTE"));
        assertFalse(logs, logs.contains("NETWORK LOST"));

        // Removing the capabilities makes the next broadcast look like a lost network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        logs = exec("getLogs");
        assertTrue(logs, logs.contains("APP ON_STOP EVENT TRIGGERED - Background State"));
        assertTrue(logs, logs.contains("APP ON_START EVENT TRIGGERED - Foreground State"));
        assertTrue(logs, logs.contains("NETWORK LOST"));
    }

    private static RemoteMessage push(String data) {
        return new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("data", data).addData("title", "AcoGo").addData("body", "Door").build();
    }
}
