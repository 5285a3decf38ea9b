/*
 * Receives Firebase push messages and routes each one by its data fields. An order field selects
 * incoming-call, end-call or end-preview handling; without it, an inNumber or outNumber selects
 * the input or output handler. Incoming calls and input messages arriving in the foreground open
 * MainActivity with the message as a JSON "data" extra, while background input messages post a
 * notification carrying that extra instead. End-call, end-preview and output messages go to
 * callback contexts held statically on AcoFirebasePlugin. The lifecycle observer and the network
 * receiver are added in onCreate and removed in onDestroy.
 */
package cordova.plugin.acofirebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONObject;

import pl.lorledex.acogo.R;

public class AcoFirebaseMessagingService extends FirebaseMessagingService implements LifecycleObserver {
  private final Gson gson = new Gson();
  /**
   * Set by the ON_START and ON_STOP callbacks and read only by receiveIpioInputMessage; it starts
   * false, so a message arriving before the first ON_START produces a notification.
   */
  private boolean isInForeground = false;

  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The availability result is only logged, never stored.
      if (isNetworkAvailable(context)) {
        AcoFirebasePlugin.addLog("NETWORK BECAME AVAILABLE");
      } else {
        AcoFirebasePlugin.addLog("NETWORK LOST");
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();

    AcoFirebasePlugin.addLog("MESSAGING SERVICE CREATED");

    // Observing the process lifecycle rather than an activity makes isInForeground track whether
    // any of the app's activities is started.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    // Registered at runtime and paired with unregisterReceiver in onDestroy.
    registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    unregisterReceiver(networkReceiver);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    AcoFirebasePlugin.addLog("RECEIVED NOTIFICATION");
    Map<String, String> data = remoteMessage.getData();
    CallingMessage message = new CallingMessage(data);

    // Messages whose CallingMessage has no data are dropped before any routing or logging of their
    // type.
    if (message.data == null) return;

    // order takes precedence, so a message with an order never reaches the IPIO handlers even if
    // it also has numbers. An order matching no case is logged and otherwise ignored. inNumber is
    // checked before outNumber.
    if (message.data.order != null) {
      AcoFirebasePlugin.addLog("RECEIVED NOTIFICATION TYPE: " + message.data.order);

      switch (message.data.order) {
        case "Incoming call":
          startNewCall(message);
          break;
        case "End call":
          endCall(message);
          break;
        case "End preview":
          endPreview(message);
          break;
      }
    } else if (message.data.inNumber != null) {
      receiveIpioInputMessage(message);
    } else if (message.data.outNumber != null) {
      receiveIpioOutputMessage(message);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START) public void appInResumeState() {
    AcoFirebasePlugin.addLog("APP ON_START EVENT TRIGGERED - Foreground State");

    isInForeground = true;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP) public void appInPauseState() {
    AcoFirebasePlugin.addLog("APP ON_STOP EVENT TRIGGERED - Background State");

    isInForeground = false;
  }

  private void startNewCall(CallingMessage message) {
    AcoFirebasePlugin.endMessage = null;

    AcoFirebasePlugin.incomingCallTimestamp = new GregorianCalendar().getTimeInMillis();

    // NEW_TASK is required to start an activity from a service context.
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

    // Before the plugin is initialized, CLEAR_TASK also makes the activity start in a fresh task,
    // discarding any existing one.
    if (!AcoFirebasePlugin.isPluginInitialized) {
      flags = flags | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(flags);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra("data", gson.toJson(message));
    startActivity(intent);

    AcoFirebasePlugin.endMessage = null;

    AcoFirebasePlugin.incomingCallTimestamp = new GregorianCalendar().getTimeInMillis();
  }

  private void endCall(CallingMessage message) {
    // The end message is stored before any callback attempt, so it is recorded even when no
    // end-call callback is registered or the JSON conversion throws.
    AcoFirebasePlugin.callingMessage = null;
    AcoFirebasePlugin.endMessage = message;

    try {
      // The Gson-to-JSONObject round trip yields the JSONObject the callback takes. Any exception
      // is logged and swallowed, so the service keeps running.
      String data = gson.toJson(message);
      JSONObject jsonObject = new JSONObject(data);

      if (AcoFirebasePlugin.endCallCallbackContext != null && AcoFirebasePlugin.instance != null) {
        AcoFirebasePlugin.instance.sendPluginResultAndKeepCallback(jsonObject, AcoFirebasePlugin.endCallCallbackContext);
      }
    } catch (Exception e) {
      AcoFirebasePlugin.addLog("END CALL EXCEPTION OCCURRED: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void endPreview(CallingMessage message) {
    try {
      String data = gson.toJson(message);
      JSONObject jsonObject = new JSONObject(data);

      if (AcoFirebasePlugin.endPreviewCallbackContext != null && AcoFirebasePlugin.instance != null) {
        AcoFirebasePlugin.instance.sendPluginResultAndKeepCallback(jsonObject, AcoFirebasePlugin.endPreviewCallbackContext);
      }
    } catch (Exception e) {
      AcoFirebasePlugin.addLog("END PREVIEW EXCEPTION OCCURRED: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void receiveIpioInputMessage(CallingMessage message) {
    // In the foreground the activity opens directly; in the background a notification waits for a
    // tap.
    if (isInForeground) {
      int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

      if (!AcoFirebasePlugin.isPluginInitialized) {
        flags = flags | Intent.FLAG_ACTIVITY_CLEAR_TASK;
      }

      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(flags);
      intent.setAction(Intent.ACTION_VIEW);
      intent.putExtra("data", gson.toJson(message));
      startActivity(intent);
    } else {
      generateNotification(message);
    }
  }

  private void receiveIpioOutputMessage(CallingMessage message) {
    try {
      String data = gson.toJson(message);
      JSONObject jsonObject = new JSONObject(data);

      if (AcoFirebasePlugin.receiveIpioCallbackContext != null && AcoFirebasePlugin.instance != null) {
        AcoFirebasePlugin.instance.sendPluginResultAndKeepCallback(jsonObject, AcoFirebasePlugin.receiveIpioCallbackContext);
      }
    } catch (Exception e) {
      AcoFirebasePlugin.addLog("RECEIVE IPIO OUTPUT EXCEPTION OCCURRED: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connectivityManager != null) {
      // With no active network, getNetworkCapabilities returns null and the method returns false.
      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

      // Both INTERNET and VALIDATED are required, so a connected network without verified internet
      // access counts as unavailable.
      if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        // The cellular and LTE checks only add log lines and never change the returned value.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
          TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

          AcoFirebasePlugin.addLog("CONNECTED TO MOBILE NETWORK.");
          if (telephonyManager != null && telephonyManager.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
            AcoFirebasePlugin.addLog("MOBILE NETWORK IS LTE");
          } else {
            AcoFirebasePlugin.addLog("MOBILE NETWORK IS NOT LTE");
          }
        }

        return true;
      }
    }

    return false;
  }

  private void generateNotification(CallingMessage message) {
    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP brings an existing MainActivity forward by closing activities above it, unlike the
    // CLEAR_TASK used for direct launches.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra("data", gson.toJson(message));
    // notificationTap marks this launch as coming from a notification rather than a direct start.
    intent.putExtra("notificationTap", true);

    // Each notification gets its own request code, so its pending intent keeps its own message's
    // extras. FLAG_ONE_SHOT lets each be fired once.
    int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
    }

    // The request code is the current time truncated to int, so it differs only between calls made
    // in different milliseconds.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, pendingIntentFlags);

    // The title and text come from message.data, and the notification is posted on the plugin's
    // calling channel.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AcoFirebasePlugin.CALLING_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(message.data.title)
      .setContentText(message.data.body)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pendingIntent)
      .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

    NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is also time-based, so each message posts its own notification instead of replacing
    // an earlier one with the same id.
    notifManager.notify((int) System.currentTimeMillis(), builder.build());
  }
}
