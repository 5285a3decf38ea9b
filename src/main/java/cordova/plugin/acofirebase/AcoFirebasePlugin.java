/*
 * Bridges JavaScript calls to Android features used for call handling: it dispatches named actions
 * from JS, posts notifications, checks the lock screen and wakes the display, and keeps a
 * timestamped log in a local SQLite table. Messages arrive in the static callingMessage,
 * endMessage and ipioMessage fields, which MainActivity fills and the actions read or clear.
 * initialize must run first, since it sets the static activity, context and database that the
 * actions rely on. Most actions run on Cordova's thread pool and answer through their callback;
 * onEndCall, onEndPreview and onChangeIpioOutput only store the callback without replying.
 */
package cordova.plugin.acofirebase;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.lorledex.acogo.R;

public class AcoFirebasePlugin extends CordovaPlugin {
    /**
     * Logcat tag used by initialize and handleError.
     */
    static final String TAG = "AcoFirebasePlugin";
    /**
     * Request code passed to startActivityForResult when the overlay-permission screen is opened.
     */
    private static final int REQUEST_CODE_MANAGE_OVERLAY = 1;
    /**
     * ID of the silent, low-importance channel that carries the end-call notification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL";
    /**
     * Fixed notification ID, so each end-call notification posted replaces the previous one.
     */
    private static final int END_NOTIFICATION_ID = 2;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the log table
     * and loses every stored log.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String LOG_DATABASE_NAME = "logDB";
    private static final String LOG_TABLE_NAME = "logs";

    /**
     * ID of the high-importance channel registered in createCallingChannel.
     */
    public static final String CALLING_CHANNEL_ID = "CALLING_CHANNEL";

    /**
     * Set in initialize; each action helper returns without replying to JS while it is null.
     */
    public static Activity cordovaActivity = null;
    /**
     * Set by MainActivity.onResume for order "Incoming call"; returned by getMessageData and
     * cleared by resetMessageData.
     */
    public static CallingMessage callingMessage = null;
    /**
     * Set by MainActivity.onResume for order "End call"; returned by getEndMessage, and cleared by
     * resetEndMessage or after showEndCallNotification posts it.
     */
    public static CallingMessage endMessage = null;
    /**
     * Stored by the onEndCall action; no result is sent on it here.
     */
    public static CallbackContext endCallCallbackContext = null;
    /**
     * getIncomingCallTimestamp returns this as JSON, so it reads "0" until assigned.
     */
    public static long incomingCallTimestamp = 0;
    public static CallbackContext endPreviewCallbackContext = null;
    /**
     * Set by MainActivity for messages with a devId and no order; getChangeIpioInputMessage
     * returns it once and clears it.
     */
    public static CallingMessage ipioMessage = null;
    /**
     * Stored by the onChangeIpioOutput action; no result is sent on it here.
     */
    public static CallbackContext receiveIpioCallbackContext = null;
    public static AcoFirebasePlugin instance;
    protected static Context applicationContext;

    /**
     * The one writable log database, opened in initializeDb; addLog returns -1 while it is null.
     */
    private static SQLiteDatabase db;
    /**
     * Set even when setup threw, because initialize catches the exception first.
     */
    public static boolean isPluginInitialized = false;

    /**
     * Runs the setup steps in a fixed order: applicationContext must be set before the channels
     * are created, and initializeDb must run before addLog, or the first log entry would be
     * dropped.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d(TAG, "initialize");
        try {
            instance = this;
            this.webView = webView;
            cordovaActivity = this.cordova.getActivity();
            applicationContext = cordovaActivity.getApplicationContext();
            // Both channel methods read applicationContext, set on the line above.
            this.createNotificationChannel();
            this.createCallingChannel();
            this.initializeDb();
            addLog("PLUGIN CREATED");
            this.checkBatteryOptimization();
        } catch (final Exception e) {
            // An exception here skips every later step; if channel creation throws, the database
            // is never opened and addLog returns -1 from then on.
            handleException("Initializing plugin", e);
        }
        super.initialize(cordova, webView);
        isPluginInitialized = true;
    }

    /**
     * Matches the action name against a fixed list; an unknown name returns false, which Cordova
     * reports to JS as an invalid action. A thrown exception is logged and sent to JS as an error,
     * and the method returns true.
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        try {
            // Every action name is logged, including unknown ones, before dispatch.
            addLog("PLUGIN ACTION EXECUTED: " + action);
            if (action.equals("requestPermission")) {
                this.requestPermissionsAction(callbackContext);
            } else if (action.equals("requestAdditionalPermissions")) {
                this.requestAdditionalPermissionsAction(callbackContext);
            } else if (action.equals("checkPermissions")) {
                this.checkPermissionsAction(callbackContext);
            } else if (action.equals("getMessageData")) {
                this.getMessageDataAction(callbackContext);
            } else if (action.equals("resetMessageData")) {
                this.resetMessageDataAction(callbackContext);
            } else if (action.equals("onEndCall")) {
                this.onEndCallAction(callbackContext);
            } else if (action.equals("isXiaomi")) {
                this.isXiaomiAction(callbackContext);
            } else if (action.equals("isPhoneLocked")) {
                this.isPhoneLockedAction(callbackContext);
            } else if (action.equals("moveToBackground")) {
                this.moveToBackgroundAction(callbackContext);
            } else if (action.equals("wakeUpPhone")) {
                this.wakeUpPhoneAction(callbackContext);
            } else if (action.equals("showEndCallNotification")) {
                this.showEndCallNotificationAction(callbackContext);
            } else if (action.equals("resetEndMessage")) {
                this.resetEndMessageAction(callbackContext);
            } else if (action.equals("getEndMessage")) {
                this.getEndMessageAction(callbackContext);
            }else if (action.equals("onEndPreview")) {
                this.onEndPreviewAction(callbackContext);
            } else if (action.equals("getIncomingCallTimestamp")) {
                this.getIncomingCallTimestampAction(callbackContext);
            } else if (action.equals("getLogs")) {
                // The optional first argument is a timestamp string. "0" or no argument returns
                // all logs and deletes none. A non-numeric string throws, and the error goes back
                // to JS.
                if(data.length() > 0) {
                    this.getLogs(Long.parseLong(data.getString(0)), callbackContext);
                } else {
                    this.getLogs(0L, callbackContext);
                }
            } else if (action.equals("clearLogs")) {
                clearLogs(callbackContext);
            } else if (action.equals("getChangeIpioInputMessage")) {
                this.getChangeIpioInputMessageAction(callbackContext);
            } else if (action.equals("onChangeIpioOutput")) {
                this.onChangeIpioOutputAction(callbackContext);
            } else {
                return false;
            }

            return true;
        } catch (final Exception e) {
            handleException("Executing action " + action, e);
            // getMessage may be null, which string concatenation turns into the text "null".
            callbackContext.error("AcoFirebase Plugin Error: " + e.getMessage());
            return true;
        }
    }

    /**
     * Asks Cordova for the current activity rather than using the static cordovaActivity.
     */
    Activity getApp() {
        return this.cordova.getActivity();
    }

    /**
     * Opens the system overlay-permission screen only on API 23+ and only when the permission is
     * missing. It does not wait for the user's choice.
     */
    public void requestPermissions() {
        Context context = this.getApp().getApplicationContext();
        if(Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                this.cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_MANAGE_OVERLAY);
            }
        }
    }

    /**
     * Opens the MIUI permission editor only on MIUI with API 28 or later; otherwise it does
     * nothing.
     */
    public void requestAdditionalPermissions() {
        if (isMiuiWithApi28OrMore()) {
            goToXiaomiPermissions(this.getApp().getApplicationContext());
        }
    }

    /**
     * Returns true below API 23, where Settings.canDrawOverlays does not exist.
     */
    public boolean checkPermissions() {
        Context context = this.getApp().getApplicationContext();
        addLog("CHECKING PERMISSIONS FOR SDK_INT: " + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Launching the home screen puts this app behind the launcher without finishing its activity.
     */
    public void moveToBackground() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        this.getApp().startActivity(i);
    }

    /**
     * Needs a non-null endMessage, since title and body are read from it directly. A tap opens
     * MainActivity with endMessage as JSON in the "data" extra; MainActivity.onResume parses it
     * back and, for order "End call", stores it in endMessage again.
     */
    public void showEndCallNotification()
    {
        Intent dialogIntent = new Intent(applicationContext, MainActivity.class);

        Gson gson = new Gson();
        // Serialized here, before endMessage is cleared at the end of the method.
        dialogIntent.putExtra("data",gson.toJson(endMessage));

        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets the tap fire once; FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent with request code 0.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and Android 12+ requires mutability to be declared.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags|=PendingIntent.FLAG_IMMUTABLE;


        dialogIntent.setAction(Intent.ACTION_VIEW);
        PendingIntent dialogPendingIntent = PendingIntent.getActivity(applicationContext, 0, dialogIntent, flags);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle(endMessage.title)
                        .setContentText(endMessage.body)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        // Set the intent that will fire when the user taps the notification
                        .setContentIntent(dialogPendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(END_NOTIFICATION_ID, notificationBuilder.build());
        // After this, getEndMessage returns "null" until MainActivity stores a new end message.
        endMessage = null;
    }

    /**
     * Wraps the object in an OK result and keeps the JS callback open.
     */
    protected void sendPluginResultAndKeepCallback(final JSONObject message,
                                                   final CallbackContext callbackContext) {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        sendPluginResultAndKeepCallback(pluginResult, callbackContext);
    }

    /**
     * keepCallback lets the same JS callback receive more results; with a null context the result
     * is dropped.
     */
    protected void sendPluginResultAndKeepCallback(final PluginResult pluginResult,
                                                   final CallbackContext callbackContext) {
        pluginResult.setKeepCallback(true);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(pluginResult);
        }
    }
    
    /**
     * Only writes to Logcat; nothing reaches JS.
     */
    protected static void handleError(final String description) {
        Log.e(TAG, description);
    }

    protected static void handleException(final String description, final Exception exception) {
        final String msg = description + ": " + exception.toString();
        handleError(msg);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = applicationContext.getString(R.string.notification_channel_name);
            // The description uses the same string resource as the name.
            String description = applicationContext.getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // A null sound makes this channel silent.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void createCallingChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = applicationContext.getString(R.string.channel_name);
            String description = applicationContext.getString(R.string.channel_description);
            // High importance allows sound and heads-up display for notifications on this channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CALLING_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
            if(notificationManager != null){
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    //region ACTION CALLS
    private void requestPermissionsAction(CallbackContext callbackContext) {
        // Like each action helper in this region, returns without calling the callback when
        // initialize has not set the activity, so JS gets no reply.
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                    requestPermissions();
                    // Success only means the settings screen was opened or not needed, not that
                    // the permission was granted.
                    callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void requestAdditionalPermissionsAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                requestAdditionalPermissions();
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void checkPermissionsAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                // The result is sent as the string "true" or "false", not a JSON boolean.
                if(checkPermissions()) {
                    callbackContext.success("true");
                } else {
                    callbackContext.success("false");
                }
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void getMessageDataAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                Gson gson = new Gson();   
                // Gson serializes a null message as the string "null".
                callbackContext.success(gson.toJson(callingMessage));
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void resetMessageDataAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                callingMessage = null;
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void onEndCallAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        // Sends no result and keeps the callback; a later call replaces it, so only the latest
        // registration is held.
        endCallCallbackContext = callbackContext;
    }

    private void onEndPreviewAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        // Same as onEndCall: stores the latest callback without replying.
        endPreviewCallbackContext = callbackContext;
    }

    private void isXiaomiAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                boolean isXiaomiResult = isMiUi();
                addLog("IS XIAOMI CHECK: " + (isXiaomiResult ? "TRUE" : "FALSE"));
                callbackContext.success(isXiaomiResult ? "true" : "false");
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void isPhoneLockedAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) cordovaActivity.getSystemService(Context.KEYGUARD_SERVICE);
                // A null KeyguardManager counts as unlocked.
                boolean isPhoneLocked = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
                addLog("IS PHONE LOCKED CHECK: " + (isPhoneLocked ? "TRUE" : "FALSE"));
                callbackContext.success(isPhoneLocked ? "true" : "false");
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void moveToBackgroundAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                // Moves the app behind the launcher only while the keyguard is showing; otherwise
                // it reports success without doing anything.
                if (((KeyguardManager)cordovaActivity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
                    moveToBackground();
                }
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void wakeUpPhoneAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                PowerManager powerManager = (PowerManager) cordovaActivity.getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps
                // it lit a little after release.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "AcoGoFirebase:WakeLockTag"
                );
                // The 5000 ms timeout releases the lock on its own, so no release call is needed.
                wakeLock.acquire(5000);
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void showEndCallNotificationAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                // Only when locked: it cancels all of the app's notifications, then posts the
                // end-call notification, which clears endMessage. When unlocked, nothing is posted
                // and endMessage stays.
                if (((KeyguardManager)cordovaActivity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
                    NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    showEndCallNotification();
                }
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void getEndMessageAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                Gson gson = new Gson();
                // Unlike the IPIO getter, this leaves endMessage in place.
                callbackContext.success(gson.toJson(endMessage));
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void resetEndMessageAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                endMessage = null;
                callbackContext.success(1);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void getIncomingCallTimestampAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                Gson gson = new Gson();
                // A long serializes as a bare number, so 0 returns "0".
                callbackContext.success(gson.toJson(incomingCallTimestamp));
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void getLogs(long timestamp, CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                addLog("FETCHING LOGS");
                // The "FETCHING LOGS" row is written just before the query, so it appears in the
                // result unless it falls outside the timestamp filter.
                JSONArray logs = fetchLogs(timestamp);
                callbackContext.success(logs);
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void clearLogs(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                addLog("DELETING LOGS");
                // Deletes every row, including the "DELETING LOGS" entry written just before.
                db.delete(LOG_TABLE_NAME, null, null);
                callbackContext.success();
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });
    }

    private void getChangeIpioInputMessageAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                Gson gson = new Gson();
                callbackContext.success(gson.toJson(ipioMessage));
                // Cleared after sending, so a second call returns "null" until MainActivity stores
                // a new message.
                ipioMessage = null;
            } catch (Exception exception) {
                callbackContext.error("AcoFirebase Plugin Error: " + exception.getMessage());
            }
        });

    }

    private void onChangeIpioOutputAction(CallbackContext callbackContext) {
        if(cordovaActivity == null) {
            return;
        }

        // Stores the latest callback without replying, like onEndCall.
        receiveIpioCallbackContext = callbackContext;
    }
    //endregion

    // Drops logs older than the given timestamp and returns the remaining ones
    private JSONArray fetchLogs(Long timestamp) {
        JSONArray logList = new JSONArray();

        String[] selectionArgs = null;
        // A null, zero or negative timestamp skips both the delete and the filter, so every row is
        // returned.
        if (timestamp != null && timestamp > 0) {
            selectionArgs = new String[] { String.valueOf(timestamp) };
            // The delete uses "<" and the query below uses ">": with timestamp 1000 and rows at
            // 900, 1000 and 1100, the 900 row is deleted, the 1000 row is kept but not returned,
            // and only 1100 comes back.
            db.delete(LOG_TABLE_NAME, "timestamp < ?", selectionArgs);
        }

        String[] projection = {"log", "timestamp"};
        String selection = selectionArgs != null ? "timestamp > ?" : null;

        // No ORDER BY is given, so rows come in whatever order SQLite returns them.
        Cursor cursor = db.query(LOG_TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            String logRow = cursor.getString(cursor.getColumnIndex("log"));
            long timestampRow = cursor.getLong(cursor.getColumnIndex("timestamp"));


            JSONObject rowObj = new JSONObject();
            try {
                rowObj.put("log", logRow);
                rowObj.put("timestamp", timestampRow);
            } catch (JSONException e) {
                // If a put fails, the row object is still added with whatever fields it already
                // holds.
                e.printStackTrace();
            }

            logList.put(rowObj);
        }

        cursor.close();

        return logList;
    }


    /**
     * Only records the battery-optimization state in the log; it does not ask the user to change
     * it.
     */
    private void checkBatteryOptimization() {
        PowerManager powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(cordova.getActivity().getPackageName());
            if (!ignoringBatteryOptimizations) {
                addLog("BATTERY OPTIMIZATIONS ENABLED - SOME FUNCTIONS CAN NOT WORK");
            } else {
                addLog("BATTERY OPTIMIZATIONS NOT ENABLED");
            }
        } else {
            addLog("CAN'T CHECK BATTERY OPTIMIZATIONS. MIN SDK NOT REACHED.");
        }
    }

    private void initializeDb() {
        // onCreate builds the log table on the first open; onUpgrade runs when DATABASE_VERSION
        // rises.
        SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(cordova.getActivity(), LOG_DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String createTableQuery = "CREATE TABLE " + LOG_TABLE_NAME + " (log TEXT, timestamp INTEGER)";
                db.execSQL(createTableQuery);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE_NAME);
                onCreate(db);
            }
        };

        db = dbHelper.getWritableDatabase();
    }

    /**
     * Static, so it can be called without a plugin instance. The timestamp is milliseconds since
     * the epoch. The method returns the new row id, or -1 when the database is not open or the
     * insert fails.
     */
    public static long addLog(String log) {
        long timestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("log", log);
        values.put("timestamp", timestamp);

        if (db != null) {
            return db.insert(LOG_TABLE_NAME, null, values);
        } else {
            Log.e("Database", "Unable to get a writable database instance.");
            return -1;
        }
    }

    private boolean isMiUi(){
        String version = readMIVersion();
        // MIUI is recognised by a non-empty MIUI version property; a reflection failure gives
        // null, which counts as not MIUI.
        return version != null && !version.isEmpty();
    }

    private boolean isMiuiWithApi28OrMore(){
        return isMiUi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private void goToXiaomiPermissions(Context context){
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The component is named explicitly; where it is missing, startActivity throws
        // ActivityNotFoundException, which the action sends to JS as an error.
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Reads the MIUI version system property through the hidden SystemProperties API
    private String readMIVersion(){
        String props = "ro.miui.ui.version.name";
        String ret = null;
        try{
            Class<?>spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get",String.class);
            // SystemProperties.get is static, so the receiver argument passed to invoke is
            // ignored.
            ret = (String)method.invoke(spClz,props);
        }catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
            e.printStackTrace();
        }
        return ret;
    }
}
