/*
 * Holds the outcome of a server reply as an error flag and a message, which ApiClient.loadSession
 * uses to return the server's error text.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public boolean isError = true;
    public String message = "";

    public ApiResponse(boolean isError, String message) {
        this.isError = isError;
        this.message = message;
    }
    // 解析响应中的错误标记和消息
    public static ApiResponse parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean isError = json.getBoolean("error");
            // A reply that is not JSON, has no boolean error field, or sets error true with no
            // message yields isError true with "Data error". When error is false, the message is
            // always empty.
            return isError ? new ApiResponse(true, json.getString("message")) : new ApiResponse(false, ""); // 消息内容
        } catch (JSONException e) {
            return new ApiResponse(true, "Data error");
        }
    }
}
