/*
 * Gson mapping for the params object inside CallingData, split into an AWS group and a myAco
 * group. SerializedName maps JSON keys that contain spaces, such as "dial timeout", onto Java
 * field names. Fields without the annotation take their JSON key from the field name.
 */
package cordova.plugin.acofirebase;

import com.google.gson.annotations.SerializedName;

public class CallingParams {
    AwsParams aws;
    MyAcoParams myAco;

    public class MyAcoParams {
        public String stream;

        @SerializedName("dial timeout")
        public int dialTimeout;
        @SerializedName("call timeout")
        public int callTimeout;

        @SerializedName("caller id")
        public String callerId;
        @SerializedName("caller name")
        public String callerName;

    }

    public class AwsParams {
        public String region;

        @SerializedName("access key ID")
        public String accessKeyId;

        @SerializedName("secret access key ID")
        public String secretAccessKeyId;

        @SerializedName("session token")
        public String sessionToken;

        @SerializedName("channel name")
        public String channelName;
    }

}
