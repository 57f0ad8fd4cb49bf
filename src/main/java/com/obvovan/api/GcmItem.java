/*
 * Parses the push-registration reply into a GcmItem holding the error flag, the message and the
 * hash. parseItem returns null, not an error item, when the text is not JSON or any of the three
 * keys is missing.
 */
package com.obvovan.api;

import org.json.JSONObject;

/*
 * update <hash> with the device id
 * {"error":false,"message":"push updated","hash":"<hash>"}
 */
final public class GcmItem extends ResponseItem {

    public final String gcmHash;

    private GcmItem(boolean isError, String msg, String hash) {
        super(isError, msg);
        this.gcmHash = hash;
    }

    public static GcmItem parseItem(String s) {
        GcmItem item = null;
        try {
            JSONObject obj = new JSONObject(s);
            boolean isErr = obj.getBoolean("error");
            String msg = obj.getString("message");
            String hash = obj.getString("hash");
            item = new GcmItem(isErr, msg, hash);
        } catch (Exception e) {
        }
        return item;
    }
}
