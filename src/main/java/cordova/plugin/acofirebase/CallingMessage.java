/*
 * Holds one push message built from a string map. body, title, timestamp and callId are copied as
 * they are, and the "data" entry is kept both as raw text in jsonData and parsed into CallingData.
 * Malformed JSON leaves data null while jsonData still holds the text.
 */
package cordova.plugin.acofirebase;

import com.google.gson.Gson;

import java.util.Map;

public class CallingMessage {
    public String body;
    public CallingData data;
    public String jsonData;
    public String timestamp;
    public String title;
    public String callId;
    public String tap;

    public CallingMessage( Map<String, String> message) {
        this.load(message);
    }

    public void load( Map<String, String> message) {
        this.body = message.get("body");
        try {
            this.data = new Gson().fromJson(message.get("data"), CallingData.class);
        } catch(Exception ex) {}
        this.jsonData = message.get("data");
        this.timestamp = message.get("timestamp");
        this.title = message.get("title");
        this.callId = message.get("callId");
    }

    public boolean validate() {
        return true;
    }
}
