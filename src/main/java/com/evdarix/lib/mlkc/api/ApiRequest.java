package com.evdarix.lib.mlkc.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.data.HttpRequest;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Instances of this class are used to perform API requests
 */

public class ApiRequest extends Task<ApiRequest, ApiRequest.Result>
{
	private static final String TAG = ApiRequest.class.getSimpleName();
	private static final Gson GSON = new Gson();

	private final Map<String, Object> params = new HashMap<>();
	private final String requestId;
	private final String pointOfSale;
	private String service;
	private String method;
	private AuthInfo auth;

	/**
	 * Creates an API requests and attaches it to the given application.
	 *
	 * This constructor uses the business MID (business_mid) and basic authentication (basic_auth)
	 * assigned to the specified application.
	 *
	 * @param app a reference to the application
	 * @param service the JSON-RPC service name
	 * @param method the JSON-RPC method name
	 */
	public ApiRequest(KioskCore app, String service, String method)
	{
		super(app, ExecutionThread.BACKGROUND);
		// A new UUID per request serves as the JSON-RPC id and links the log lines of one call.
		this.requestId = UUID.randomUUID().toString();
		this.service = service;
		this.method = method;
		this.pointOfSale = app.getSettings().getPointOfSale();
		// Takes the current values from settings, so later reassignment of the settings' AuthInfo
		// fields does not reach this request.
		this.auth = new AuthInfo(app.getSettings().getAuthInfo().basicAuth, app.getSettings().getAuthInfo().businessMid);
	}

	/**
	 * onRequestStart is posted to the main thread before anything else. The end notification is
	 * posted there later, so listeners always see start before end.
	 */
	@Override
	protected void execute()
	{
		// notify listeners (main thread)

		Single.just(new Object())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BiConsumer<Object, Throwable>()
				{
					@Override
					public void accept(Object o, Throwable throwable) throws Exception
					{
						if ( throwable == null)
						{
							for (KioskListener listener : app.getListeners())
							{
								if ( listener instanceof ApiListener )
									((ApiListener)listener).onRequestStart(ApiRequest.this);
							}
						}
					}
				});

		// Validation comes after the start notification, so listeners get both onRequestStart and
		// onRequestEnd even for an invalid request.
		if ( !validate() )
		{
			fail("Unable to perform request because it is invalid");
			return;
		}

		// generate request body

		Map<String, Object> auth = new HashMap<>();
		auth.put("business", this.auth.businessMid);
		auth.put("basic_auth", this.auth.basicAuth);

		Map<String, Object> jsonParams = new HashMap<>();
		jsonParams.put("point_of_sale", pointOfSale);
		jsonParams.put("auth", auth);

		// Caller parameters are copied last, so a key named "point_of_sale" or "auth" replaces the
		// built-in value.
		for (String key : params.keySet())
		{
			jsonParams.put(key, params.get(key));
		}

		Map<String, Object> jsonRequest = new HashMap<>();
		// Example body:
		// {"jsonrpc":"2.0","method":m,"id":uuid,"params":{"point_of_sale":p,"auth":{"business":b,"basic_auth":a}}}.
		// Key order may vary because the maps are HashMaps.
		jsonRequest.put("jsonrpc", "2.0");
		jsonRequest.put("method", method);
		jsonRequest.put("id", requestId);
		jsonRequest.put("params", jsonParams);

		// send request

		final String url = (app.getSettings().getServerUrl() != null ? app.getSettings().getServerUrl() : "https://api.kiosk.example/4.0/") + service;
		final String body = GSON.toJson(jsonRequest);

		// credentials are left out of the logged parameters
		Map<String, Object> loggedParams = new HashMap<>(jsonParams);
		// The body is already serialized, and removal happens on a copy, so the sent request still
		// carries "auth".
		loggedParams.remove("auth");

		AppLog.debug(TAG, "API / " + service + "/" + method + " with id : " + requestId + " url: " + url);
        AppLog.debug(TAG, "API / " + service + "/" + method + " with id : " + requestId + " params: " + GSON.toJson(loggedParams));

		// Inside the listener, this refers to the listener, so the outer task is kept here.
		final ApiRequest self = this;
		
		final HttpRequest request = new HttpRequest(app.getContext(), HttpRequest.HttpMethod.POST, url);

		request.addHeader("Content-Type", "application/json; charset=UTF-8");
		request.addHeader("Accept", "application/json");
		request.setBody(body);
		request.setListener(new HttpRequest.ResponseListener()
		{
			@Override
			public void onSuccess(HttpRequest.ApiResponse response)
			{
				try
				{
					Map<String, Object> map = GSON.fromJson(response.body, new TypeToken<Map<String, Object>>() {}.getType());
					AppLog.debug(TAG, "API / " + service + "/" + method + " with id : " + requestId + " response: " + response.body);
					
					// Success needs "result.value". A failure needs both "error.code" and
					// "error.message", and any other shape fails as an unknown error.
					if (JsonPaths.getValue(map, "result.value") != null)
					{
						// The Result wraps the whole "result" object, not only its "value" entry.
						deliverResult(new Result(JsonPaths.getMap(map, "result")));
					}
					else if (JsonPaths.getValue(map, "error.code") != null && JsonPaths.getValue(map, "error.message") != null)
					{
						fail(JsonPaths.getInt(map, "error.code"), JsonPaths.getString(map, "error.message"));
					}
					else
					{
						failUnknown();
					}
				}
				catch (JsonSyntaxException e)
				{
					// The full response body is logged, and the failure is reported with code -1.
					AppLog.debug(TAG, "API / " + service + "/" + method + " with id : " + requestId + " error: " + response.body);
					fail("Remote responded with malformed JSON string.");
				}
			}
			
			@Override
			public void onError(HttpRequest.ErrorResponse error)
			{
				AppLog.debug(TAG, "API / " + service + "/" + method + " with id : " + requestId + " failure: " + error.statusCode + " - " + error.message);
				// The HTTP status code becomes the TaskError code.
				self.fail(error.statusCode, error.message);
			}
		});
		
		request.send();
	}

	/**
	 * Checks every field before returning, so each missing one gets logged. service and method are
	 * not null-checked here, so they must be non-null.
	 */
	private boolean validate()
	{
        boolean result = true;

        if (service.isEmpty())
        {
            AppLog.error(TAG, "Missing mandatory parameter 'service'");
            result = false;
        }

        if (method.isEmpty())
        {
            AppLog.error(TAG, "Missing mandatory parameter 'method'");
            result = false;
        }

        if (pointOfSale == null || pointOfSale.isEmpty())
        {
            AppLog.error(TAG, "Missing mandatory parameter 'pointOfSale'");
            result = false;
        }

        if (auth.businessMid == null || auth.businessMid.isEmpty())
        {
            AppLog.error(TAG, "Missing mandatory parameter 'businessMid'");
            result = false;
        }

        if (auth.basicAuth == null || auth.basicAuth.isEmpty())
        {
            AppLog.error(TAG, "Missing mandatory parameter 'basicAuth'");
            result = false;
        }

        return result;
	}

	/**
	 * Runs after completion and posts onRequestEnd to the main thread, queued behind the
	 * onRequestStart posted in execute.
	 */
	@Override
	protected void onFinished()
	{
		Single.just(new Object())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BiConsumer<Object, Throwable>()
				{
					@Override
					public void accept(Object o, Throwable throwable) throws Exception
					{
						if (throwable == null)
						{
							for (KioskListener listener : app.getListeners())
							{
								if ( listener instanceof ApiListener )
									((ApiListener)listener).onRequestEnd(ApiRequest.this);
							}
						}
					}
				});
	}

	/**
	 * Adds a target object as request parameter.
	 *
	 * @param key the parameter name
	 * @param value the parameter value
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public void addParam(String key, Object value)
	{
		// A later call with the same key replaces the earlier value. Keys also override the
		// built-in "point_of_sale" and "auth" entries.
		params.put(key, value);
	}

	/**
	 * Retrieves the JSON-RPC service name.
	 *
	 * @see #addParam
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public String getService()
	{
		return service;
	}

	/**
	 * Retrieves the JSON-RPC method name.
	 *
	 * @see #addParam
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public String getMethod()
	{
		return method;
	}

	/**
	 * This class is a wrapper to access the API response content.
	 *
	 * Returned by ApiRequest.getResult().
	 *
	 * @see ApiRequest#getResult()
	 */
	@SuppressWarnings("unused")
	public static class Result
	{
		/**
		 * The API response as a map object
		 */
		public final Map<String, Object> value;

		/**
		 * Initializes the result object with the given map object.
		 * @param value the API response as a map object
		 */
		public Result(Map<String, Object> value)
		{
			this.value = value;
		}

		/**
		 * Returns the API response as json string.
		 * @return the API response as json string
		 */
		@Override
		public String toString()
		{
			return GSON.toJson(value);
		}
	}

	/**
	 * Instances of classes implementing this interface will be notified about ApiRequest state changes.
	 * Only instances registered as kiosk-core listeners are notified.
	 */
	@SuppressWarnings("unused")
	public interface ApiListener
	{
		/**
		 * Called when an ApiRequest starts.
		 *
		 * @param request the started request
		 */
		void onRequestStart(ApiRequest request);

		/**
		 * Called when an ApiRequest ends.
		 *
		 * @param request the finished request
		 */
		void onRequestEnd(ApiRequest request);
	}
}
