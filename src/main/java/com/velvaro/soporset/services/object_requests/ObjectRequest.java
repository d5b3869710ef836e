package com.velvaro.soporset.services.object_requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The Volley request every BackOffice call builds. It sends the JSON body (none when it is null)
 * and hands the JSON answer on to the listener; failures go to the error listener.
 */
public class ObjectRequest extends JsonObjectRequest {

	public ObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}
}
