package com.obvovan.api;

import org.json.JSONException;
import org.json.JSONObject;

/*
 {
 "error":true,
 "message":"Login failed"
 }
 json item from response
 */
public class ResponseItem
{

	public boolean error = true;
	public String message = "";

	/**
	 * Package-private; instances come from parseItem outside this package.
	 */
	ResponseItem(boolean error, String message)
	{
		this.error = error;
		this.message = message;
	}

	/**
	 * @param json
	 *            the json to parse
	 * @return the parsed ResponseItem, or an error item with the message
	 *         "Data error" if the parsing fails.
	 */

	public static ResponseItem parseItem(String json)
	{

		ResponseItem item = null;

		try
		{

			// Only an "error" value of true makes the "message" field required. A missing message
			// or a missing or non-boolean "error" becomes the "Data error" item, so parseItem
			// never returns null.
			JSONObject jsonObject = new JSONObject(json);
			boolean error = jsonObject.getBoolean("error");
			if (error)
			{
				item = new ResponseItem(true, jsonObject.getString("message"));
			}
			else
			{
				item = new ResponseItem(false, "");
			}

		}
		catch (JSONException e)
		{
			item = new ResponseItem(true, "Data error");

		}
		return item;

	}

	public boolean getError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

}
