/*
 * Replacement doing the real work: the callbacks of a FinalHttp
 * request, all on the main thread. Subclasses override what they need and may call super.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** count is the total size in bytes, current the bytes received so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status code, 0 when there was no reply. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
