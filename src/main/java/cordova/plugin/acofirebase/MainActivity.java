/*
 * Cordova host activity that can show over the lock screen and turn the display on, and that hands
 * incoming message payloads to the plugin. On each resume it parses the intent's "data" extra as a
 * CallingMessage and stores it in one of the plugin's static fields, chosen by order or devId. It
 * then removes the extra so the same payload is not handled again, and clears the app's
 * notifications.
 */
package cordova.plugin.acofirebase;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Applied before super.onCreate sets up the window and loads the content.
        showWhenLockedAndTurnScreenOn();
        super.onCreate(savedInstanceState);

        Log.d("Firebase", "token " + FirebaseInstanceId.getInstance().getToken());
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the stored intent makes the following onResume read the new payload instead of
        // the launch extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("data") != null) {
            CallingMessage message = null;
            try {
                Gson gson = new Gson();
                message = gson.fromJson(extras.getString("data"), CallingMessage.class);
            } catch(Exception ex) {}

            // Order "Incoming call" goes to callingMessage and "End call" to endMessage; other
            // orders are dropped. With no order, a devId routes the message to ipioMessage. JSON
            // that does not parse leaves message null, and nothing is stored.
            if (message != null && message.data != null) {
                if (message.data.order != null) {
                    if (message.data.order.equals("Incoming call")) {
                        AcoFirebasePlugin.callingMessage = message;
                    } else if (message.data.order.equals("End call")) {
                        AcoFirebasePlugin.endMessage = message;
                    }
                } else {
                    if (message.data.devId != null) {
                        AcoFirebasePlugin.ipioMessage = message;

                        // Marks the IPIO message as opened from a notification tap.
                        if (extras.getBoolean("notificationTap", false)) {
                            AcoFirebasePlugin.ipioMessage.tap = "background";
                        }
                    }
                }
            }

            // Removed even when parsing failed, so a later resume does not process the same
            // payload twice.
            getIntent().removeExtra("data");
        }
        super.onResume();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of the app's notifications on every resume, including ones unrelated to the
        // payload.
        notificationManager.cancelAll();
    }

    private void showWhenLockedAndTurnScreenOn() {
        // API 27+ has activity methods for these settings; older versions use the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } catch (Exception ex) {}
        } else {
            Window window = this.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );
        }
    }
}
