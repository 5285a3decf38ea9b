package cordova.plugin.acofirebase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would (its manifest providers, then MainActivity) and talks to the
 * plugin as cordova.js does: a prompt for the bridge secret, then _cordovaNative.exec.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static boolean lifecycleStarted;
    private static int callbackId;

    protected ActivityController<MainActivity> controller;
    private ExposedJsApi bridge;
    private int secret;
    private final List<String[]> received = new ArrayList<>();

    protected MainActivity launch(Intent intent) throws Exception {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "pl.lorledex.acogo.firebaseinitprovider");
        // ProcessLifecycleOwner can be attached once per JVM.
        if (!lifecycleStarted) {
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "pl.lorledex.acogo.lifecycle-process");
            lifecycleStarted = true;
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();

        WebView view = (WebView) AcoFirebasePlugin.instance.webView.getView();
        ShadowWebView shadow = shadowOf(view);
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        // Bridge mode 0 keeps results queued until they are retrieved.
        shadow.getWebChromeClient().onJsPrompt(view, view.getUrl(), "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        return controller.get();
    }

    /** A message as the service hands it on in the "data" extra. */
    protected static String message(String data) {
        Map<String, String> fields = new HashMap<>();
        fields.put("data", data);
        fields.put("title", "AcoGo");
        fields.put("body", "Door");
        return new Gson().toJson(new CallingMessage(fields));
    }

    /** The same message as the plugin keeps it in its slots. */
    protected static CallingMessage storedMessage(String data) {
        return new Gson().fromJson(message(data), CallingMessage.class);
    }

    protected static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Android pauses the singleTop MainActivity, hands it the new intent and resumes it. */
    protected void reopen(Intent intent) {
        assertNotNull(intent);
        controller.pause().newIntent(intent).resume();
    }

    /** Calls an action and waits for its answer, e.g. "S01 strue" or "F07 sInvalid action". */
    protected String exec(String action, String args) throws Exception {
        return await(send(action, args));
    }

    protected String exec(String action) throws Exception {
        return exec(action, "[]");
    }

    /** Calls an action without waiting and returns its callback id. */
    protected String send(String action, String args) throws Exception {
        String id = "AcoFirebase" + (++callbackId);
        unpack(bridge.exec(secret, "AcoFirebase", action, id, args));
        return id;
    }

    /** Waits for the next result sent to a callback. */
    protected String await(String id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            unpack(bridge.retrieveJsMessages(secret, false));
            for (String[] message : received) {
                if (message[0].equals(id)) {
                    received.remove(message);
                    return message[1];
                }
            }
            Thread.sleep(10);
        }
        fail("no answer for " + id);
        return null;
    }

    /** Splits Cordova's packed "length message" list into [callback id, "status result"] pairs. */
    private void unpack(String messages) {
        int i = 0;
        while (messages != null && i < messages.length()) {
            int space = messages.indexOf(' ', i);
            int length = Integer.parseInt(messages.substring(i, space));
            String[] parts = messages.substring(space + 1, space + 1 + length).split(" ", 3);
            received.add(new String[] {parts[1], parts[0] + " " + parts[2]});
            i = space + 1 + length;
        }
    }
}
