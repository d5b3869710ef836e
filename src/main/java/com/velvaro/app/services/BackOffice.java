/*
 * Sends the app's lending-service calls as JSON over Volley: devices, products, calculator,
 * accounts, loan applications, loans, payments and branches. Each public method builds an optional
 * body, creates an ObjectRequest for SERVICE_URL plus a path, sets a retry policy, adds it to the
 * queue held by App's instance, and returns at once. The result arrives later on the caller's
 * listener, which serves for both outcomes. On success it gets the response JSON as text. On
 * failure errorListener passes a string that starts with "error;", so callers tell the outcomes
 * apart by that prefix.
 */
package com.velvaro.app.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.velvaro.app.App;
import com.velvaro.app.R;
import com.velvaro.soporset.services.object_requests.ObjectRequest;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOffice {

	/**
	 * Base URL from the lending.service.url system property, or the default. Paths are appended
	 * directly, so the value must end with a slash: base plus "products" gives .../products.
	 */
	private static final String SERVICE_URL = System.getProperty("lending.service.url", "https://api.lender.example/");
	/**
	 * Platform value sent with device tokens by postToken and putAccountToken.
	 */
	private static final String PLATFORM = "android";

	private SharedPreferences preferences;
	/**
	 * In the code shown, this is used only to load the fallback error text in errorListener.
	 */
	private Context context;

	/**
	 * Initial timeout in milliseconds for every request. Both the retrying policy below and the
	 * single-attempt policies built for payments and applications use it.
	 */
	private int socketTimeout = 30000;//30 seconds
	/**
	 * Volley's DefaultRetryPolicy with 3 retries and multiplier 1 doubles the timeout on each
	 * retry: 30, 60, 120 and 240 seconds. One request can therefore take up to 7.5 minutes before
	 * the error listener runs. Payments and loan applications get no retries instead: a POST sent
	 * again after a timeout could pay or apply twice.
	 */
	private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1);

	/**
	 * App instance whose request queue receives every request made here.
	 */
	private App staticInstance;

	public BackOffice(Context context){
		this.context = context;
		preferences = App.Companion.getInstance().getPreferences();
		staticInstance = App.Companion.getInstance();
	}

	public void postToken(@NotNull String token, final Response.Listener listener){
		JSONObject json = new JSONObject();
		try {
			json.put("token", token);
			json.put("platform", PLATFORM);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The wrapper turns the success JSON into its string form, as every method here does.
		// Failures reach the same listener through errorListener, under a label used only for
		// logging.
		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "devices", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postDevice", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	public void getProducts(final Response.Listener listener){
		Log.e("BO", SERVICE_URL + "products");

		// A GET with a null body, so no JSON is sent.
		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, SERVICE_URL + "products", null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("getProducts", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Example: amount 1000, period 12 and roi 5.5 send {"amount":1000,"period":12,"roi":5.5}. If
	 * roi is NaN or infinite, put throws, the catch only prints the trace, and the request still
	 * goes out without roi.
	 */
	public void postCalculator(@NotNull int amount, @NotNull int period, @NotNull double roi, final Response.Listener listener){
		JSONObject json = new JSONObject();
		try {
			json.put("amount", amount);
			json.put("period", period);
			json.put("roi", roi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", SERVICE_URL + "calculator");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "calculator", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postCalculator", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Username and password go at the top level and the identity fields are nested under meta, as
	 * {"username":..,"password":..,"meta":{"civil_id":..,"account":..,"mobile":..}}.
	 */
	public void postAccounts(@NotNull String civilId, @NotNull String account, @NotNull String mobile, @NotNull String username, @NotNull String password, final Response.Listener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("username", username);
			json.put("password", password);

			JSONObject meta = new JSONObject();
			meta.put("civil_id", civilId);
			meta.put("account", account);
			meta.put("mobile", mobile);

			json.put("meta", meta);
		} catch (JSONException e){
			e.printStackTrace();
		}

		Log.e("BO", SERVICE_URL + "accounts");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "accounts", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postAccounts", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Posts the password to the account's own URL. accountId becomes a path segment as given, so
	 * "42" targets .../accounts/42, the same URL that putEditProfile and putAccountToken update
	 * with PUT.
	 */
	public void postLoginAccount(@NotNull String accountId, @NotNull String password, @NotNull final Response.Listener listener){
		String url = SERVICE_URL + "accounts/" + accountId;
		JSONObject json = new JSONObject();
		try {
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postLoginAccount", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Every value is sent as a JSON string, including amount, period and salary. The personal
	 * fields may be null; Android's JSONObject.put stores no key for a null value, so a null
	 * middleName leaves middle_name out of the body.
	 */
	public void applyForLoan(@Nullable String civilId, @Nullable String firstName, @Nullable String middleName, @Nullable String lastName, @Nullable String dob, @Nullable String emailAddress, @Nullable String address, @Nullable String mobile, @Nullable String nationality, @Nullable String gender, @NotNull String jobTitle, @NotNull String yearsOfService, @NotNull String organization, @NotNull String department, @NotNull String salary, @NotNull String otherIncome, @NotNull String workAddress, @NotNull String productTypeId, @NotNull String amount, @NotNull String period, @NotNull String downPayment, @NotNull final Response.Listener listener){
		JSONObject json = new JSONObject();
		try{
			json.put("product_type_id", productTypeId);
			json.put("amount", amount);
			json.put("period", period);

			json.put("civil_id", civilId);
			json.put("gender", gender);
			json.put("nationality", nationality);
			json.put("dob", dob);
			json.put("first_name", firstName);
			json.put("middle_name", middleName);
			json.put("last_name", lastName);
			json.put("address", address);
			json.put("email_address", emailAddress);
			json.put("mobile", mobile);

			json.put("job_title", jobTitle);
			json.put("organization", organization);
			json.put("department", department);
			json.put("years_of_service", yearsOfService);
			json.put("work_address", workAddress);
			json.put("salary", salary);
			json.put("other_income", otherIncome);

			json.put("down_payment", downPayment);

			// Fixed markers added to every application, whatever the caller passes.
			json.put("know_from", "app");
			json.put("channel", "android");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", SERVICE_URL + "applications");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "applications", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("applyForLoan", listener));

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1));
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * customerId is joined as text, so a null id gives the path customers/null/loans/<loanId>. The
	 * same happens in getLoans.
	 */
	public void getCustomerLoan(@Nullable String customerId, String loanId, @NotNull final Response.Listener listener) {
		String url = SERVICE_URL + "customers/" + customerId + "/loans/" + loanId;

		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("getLoans", listener));
		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	public void getLoans(@Nullable String customerId, @NotNull final Response.Listener listener){
		String url = SERVICE_URL + "customers/" + customerId + "/loans";

		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("getLoans", listener));
		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Example: customer 5 and loan 9 request .../customers/5/loans/9/history.
	 */
	public void getLoanHistory(@NotNull String customerId, @NotNull String loanId, final Response.Listener listener){
		String url = SERVICE_URL + "customers/" + customerId + "/loans/" + loanId + "/history";

		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("getLoanHistory", listener));
		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Unlike postPayment, the caller passes the fields and the single entry is built here. The
	 * body is {"accounts":[{civil_id, number, amount, quickpay:"1", channel:"android"}],
	 * "channel":"android"}, posted to the same payments endpoint.
	 */
	public void postPaymentsGuest(@NotNull String civilId, @NotNull String number, @NotNull String amount, final Response.Listener listener) {
		JSONObject account = new JSONObject();

		JSONArray accounts = new JSONArray();
		JSONObject json = new JSONObject();

		try{
			account.put("civil_id", civilId);
			account.put("number", number);
			account.put("amount", amount);
			account.put("quickpay", "1");
			account.put("channel", "android");

			accounts.put(account);

			json.put("accounts", accounts);
			json.put("channel", "android");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", SERVICE_URL + "payments");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "payments", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postPaymentsGuest", listener));

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1));
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Fetches branches with a bodiless GET under the retrying policy.
	 */
	public void getBranches(final Response.Listener listener) {
		Log.e("BO", SERVICE_URL + "branches");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, SERVICE_URL + "branches", null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postPayment", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * accounts is sent exactly as the caller built it, so its entries must already be in the form
	 * the payments endpoint expects. A null language leaves the language key out, since put with a
	 * null value stores nothing.
	 */
	public void postPayment(@NotNull JSONArray accounts, String language, final Response.Listener listener){
		JSONObject json = new JSONObject();
		try {
			json.put("accounts", accounts);
			json.put("channel", "android");
			json.put("language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", SERVICE_URL + "payments");

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, SERVICE_URL + "payments", json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("postPayment", listener));

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1));
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * A bodiless GET on .../accounts/<accountId>/forgot, retried under the shared policy like the
	 * other reads.
	 */
	public void getForgotPassword(@NotNull String accountId, final Response.Listener listener){
		String url = SERVICE_URL + "accounts/" + accountId + "/forgot";
		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("getForgotPassword", listener));
		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Updates the profile with a PUT on the account URL; email and mobile are always in the body.
	 */
	public void putEditProfile(@NotNull String accountId, @NotNull String email, @NotNull String mobile, @NotNull String password, final Response.Listener listener){
		String url = SERVICE_URL + "accounts/" + accountId;
		JSONObject json = new JSONObject();

		try{
			json.put("email", email);
			json.put("mobile", mobile);
			// An empty password leaves the key out, so the body holds only email and mobile.
			// password must not be null, because isEmpty is called on it before any request is
			// made.
			if (!password.isEmpty()) {
				json.put("password", password);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("BO", url);

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.PUT, url, json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("putEditProfile", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Sends the same token and platform pair as postToken, but nested under device and sent with
	 * PUT to this account's URL.
	 */
	public void putAccountToken(@NotNull String accountId, @NotNull String token, final Response.Listener listener){
		String url = SERVICE_URL + "accounts/" + accountId;
		JSONObject json = new JSONObject();
		JSONObject jsonDevice = new JSONObject();

		try{
			jsonDevice.put("token", token);
			jsonDevice.put("platform", PLATFORM);

			json.put("device", jsonDevice);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.PUT, url, json, new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response.toString());
			}
		}, errorListener("putAccountToken", listener));

		jsObjRequest.setRetryPolicy(policy);
		staticInstance.addToRequestQueue(jsObjRequest);
	}

	/**
	 * Builds the error callback that every request uses; metodo only labels the log lines. When
	 * the server replied, its body is decoded as UTF-8 and data.message is passed on, so a reply
	 * of {"data":{"message":"Invalid password"}} reaches the listener as "error;Invalid password".
	 * With a null listener the error is only logged.
	 */
	private Response.ErrorListener errorListener(final String metodo, final Response.Listener listener){
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley sets networkResponse only when an HTTP reply arrived. Timeouts after the
				// last attempt and connection failures have none, so they take the fallback
				// branch.
				if(error.networkResponse != null){
					Log.e("BO", metodo + " error status code: " + error.networkResponse.statusCode);

					JSONObject data = null;

					try {
						String dataError = new String(error.networkResponse.data, "UTF-8");

						Log.e("BO", dataError);
						data = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
						Log.e("BO", "error data: " + data);

						// getJSONObject and getString throw when data or message is missing, and a
						// body that is not JSON throws in the constructor above. Either case moves
						// to the catch and its localized fallback text.
						if(listener != null)
							listener.onResponse("error;" + data.getJSONObject("data").getString("message"));

					} catch (UnsupportedEncodingException | JSONException e) {
						e.printStackTrace();

						if(listener != null)
							listener.onResponse("error;" + context.getString(R.string.error_service_unavailable));
					}
				} else {
					if(listener != null)
						listener.onResponse("error;" + context.getString(R.string.error_service_unavailable));
				}

				Log.e("BO", "Erro");
			}
		};
	}
}
