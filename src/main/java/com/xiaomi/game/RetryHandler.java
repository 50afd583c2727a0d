/*
 * Apache HttpClient retry policy that allows at most two retries, always when the server sent no
 * response, and otherwise only for requests without a body.
 */
package com.xiaomi.game;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

// 重写重试逻辑
final class RetryHandler implements HttpRequestRetryHandler {
	@Override
	public boolean retryRequest(IOException exception, final int executionCount,
			final HttpContext context) {
		// executionCount counts the attempts already made, so counts 1 and 2 may retry and 3
		// stops.
		if(executionCount > 2) {
			// Do not retry if over max retry count
			return false;
		}

		if (exception instanceof NoHttpResponseException) {
			// Retry if the server dropped connection on us
			return true;
		}

		HttpRequest request = (HttpRequest)context.getAttribute(ExecutionContext.HTTP_REQUEST);
		// Requests that carry an entity, such as POST, count as non-idempotent and are not
		// retried; GET and HEAD are retried.
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

		return idempotent;
	}
}
