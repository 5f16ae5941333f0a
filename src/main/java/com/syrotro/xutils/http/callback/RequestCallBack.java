package com.syrotro.xutils.http.callback;

/**
 * Receives the outcome of HttpUtils.send on the main thread.
 */
public abstract class RequestCallBack<T> {

	public abstract void onSuccess(T result);

	public abstract void onFailure(Exception error, String msg);
}
