/*
 * Gson-mapped holder for the JSON in a message's "data" entry; MainActivity routes messages by
 * order and devId.
 */
package cordova.plugin.acofirebase;

public class CallingData {
    public String order;
    public String title;
    public String body;
    public CallingParams params;
    public String devId;
    public Integer time;
    public Integer inNumber;
    public Integer outNumber;
    public Boolean state;
}
