/*
 * Subclasses handle their own HTTP answers; each CreateAsyncHttpClient call builds a fresh
 * AsyncHttpClient, so requests share no client settings.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Base of the server requests: each request is its own response handler and sends itself with
 * the client made here.
 */
public abstract class RequestBase extends AsyncHttpResponseHandler {
	public AsyncHttpClient CreateAsyncHttpClient() {
		return new AsyncHttpClient();
	}
}
