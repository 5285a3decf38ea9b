/*
 * Robolectric tests that call AcoFirebasePlugin actions over the Cordova bridge from AppTestBase,
 * after start launches MainActivity. Each test changes a Robolectric shadow (overlay permission, a
 * system property, the keyguard, the power manager) and checks both the action's answer and what
 * it did. The answers use Cordova's packed form: "S01" for success without a kept callback, "F07"
 * for an invalid action and "F09" for an error.
 */
package cordova.plugin.acofirebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;

public class AcoFirebasePluginTest extends AppTestBase {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The activity is kept so that intents it starts for a result can be read from its shadow.
        activity = launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void overlayPermissionIsCheckedAndRequestedOnlyWhileMissing() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("S01 sfalse", exec("checkPermissions"));
        // Without overlay permission, requesting it opens the system overlay settings screen for a
        // result.
        assertEquals("S01 n1", exec("requestPermission"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("S01 strue", exec("checkPermissions"));
        // Once the permission is granted, the request still answers success but starts nothing.
        assertEquals("S01 n1", exec("requestPermission"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void xiaomiPermissionEditorOpensOnlyOnMiui() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("S01 sfalse", exec("isXiaomi"));
        assertEquals("S01 n1", exec("requestAdditionalPermissions"));
        assertNull(app.getNextStartedActivity());

        // MIUI is recognised by the "ro.miui.ui.version.name" system property being set.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        assertEquals("S01 strue", exec("isXiaomi"));
        assertEquals("S01 n1", exec("requestAdditionalPermissions"));
        Intent editor = app.getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals("pl.lorledex.acogo", editor.getStringExtra("extra_pkgname"));
    }

    @Test
    public void lockedPhoneGoesHomeAndShowsTheEndCallNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = notificationManager();
        // showEndCallNotification builds its notification from this stored End call message.
        AcoFirebasePlugin.endMessage = storedMessage("{\"order\":\"End call\"}");
        // While the phone is unlocked, moveToBackground and showEndCallNotification answer success
        // but do nothing.
        assertEquals("S01 sfalse", exec("isPhoneLocked"));
        assertEquals("S01 n1", exec("moveToBackground"));
        assertEquals("S01 n1", exec("showEndCallNotification"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());

        // Restricted input mode makes the keyguard report the phone as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // A stray notification under id 7; since only one remains afterwards, under id 2, showing
        // the end-call notification also removes the earlier one.
        notifications.notify(7, new Notification());
        assertEquals("S01 strue", exec("isPhoneLocked"));
        assertEquals("S01 n1", exec("moveToBackground"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("S01 n1", exec("showEndCallNotification"));
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals("NOTIFICATION_CHANNEL", shown.getChannelId());
        assertEquals("AcoGo", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity with the End call message in its "data"
        // extra.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("data").contains("End call"));
        // Showing the notification also empties the end-message slot.
        assertEquals("S01 snull", exec("getEndMessage"));
    }

    @Test
    public void wakeUpPhoneTakesATimedWakeLock() throws Exception {
        assertEquals("S01 n1", exec("wakeUpPhone"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The wake lock is identified by this fixed tag.
        assertEquals("AcoGoFirebase:WakeLockTag", shadowOf(lock).getTag());
    }

    @Test
    public void getLogsDropsOlderRowsAndClearLogsEmptiesTheTable() throws Exception {
        // The sleeps keep the rows written at launch older than the timestamp and the isXiaomi row
        // newer than it.
        Thread.sleep(5);
        long timestamp = System.currentTimeMillis();
        Thread.sleep(5);
        exec("isXiaomi");

        // getLogs takes a millisecond timestamp as a string and returns only rows newer than it,
        // each with its "timestamp" field.
        String newer = exec("getLogs", "[\"" + timestamp + "\"]");
        assertTrue(newer, newer.contains("IS XIAOMI CHECK") && newer.contains("\"timestamp\":"));
        assertFalse(newer, newer.contains("PLUGIN CREATED"));
        assertFalse(exec("getLogs").contains("PLUGIN CREATED"));

        // clearLogs answers the string "OK" and empties the log table.
        assertEquals("S01 sOK", exec("clearLogs"));
        assertFalse(exec("getLogs").contains("IS XIAOMI CHECK"));
        // A timestamp that is not a number fails with status 9; the message carries Java's
        // number-parsing error text.
        assertTrue(exec("getLogs", "[\"soon\"]").startsWith("F09 sAcoFirebase Plugin Error: For input string"));
    }

    @Test
    public void unknownActionAnswersInvalid() throws Exception {
        // An action the plugin does not know answers with Cordova's invalid-action status 7.
        assertTrue(exec("dial").startsWith("F07 "));
    }
}
