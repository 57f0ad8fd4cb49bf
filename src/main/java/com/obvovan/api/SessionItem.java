/*
 * Parses a JSON response string into a SessionItem holding either a session id or an error
 * message, returning rather than throwing on bad input.
 */
package com.obvovan.api;

import org.json.JSONObject;

public class SessionItem extends ResponseItem{
	public final String sessionId;
	public SessionItem(boolean error, String errorMsg, String sessionId){
		super(error, errorMsg);
		this.sessionId = sessionId;
	}
	public static SessionItem parseItem(String response){
		SessionItem ret = null;
		
		try{
			JSONObject rawItem = new JSONObject(response);
			boolean err = rawItem.getBoolean("error");
			if(err){
				// Error items carry an empty session id.
				ret = new SessionItem(true, rawItem.getString("message"), "");
			}else{
				JSONObject data = rawItem.getJSONObject("data");
				String sessionId = data.getString("session_id");
				ret = new SessionItem(false, "", sessionId);
			}
		}catch(Exception e){
			// Malformed JSON or a missing key becomes an error item carrying the exception text.
			ret = new SessionItem(true, e.toString(), "");
		}
		
		return ret;
	}
}
