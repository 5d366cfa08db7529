/*
 * Replacement doing the real work: file download handed on to
 * the loopj AsyncHttpClient. The body is written to the target path; progress (total, received)
 * is reported at most once a second and always at the end, then success or failure, all on the
 * main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.Header;

import java.io.File;

public class FinalHttp {
	private static final long PROGRESS_INTERVAL = 1000;

	private final AsyncHttpClient client = new AsyncHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void download(String url, String target, final AjaxCallBack<File> callBack) {
		FileAsyncHttpResponseHandler responseHandler;
		try {
			responseHandler = new FileAsyncHttpResponseHandler(new File(target)) {
				private long lastProgress;
				private boolean completeShown;

				@Override
				public void onProgress(final long bytesWritten, final long totalSize) {
					long now = SystemClock.uptimeMillis();
					if (totalSize <= 0 || (bytesWritten < totalSize && lastProgress != 0
							&& now - lastProgress < PROGRESS_INTERVAL)) {
						return;
					}
					lastProgress = now;
					completeShown = bytesWritten >= totalSize;
					onMain(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(totalSize, bytesWritten);
						}
					});
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, final File file) {
					final long length = file.length();
					// Without a Content-Length the total is known only now.
					final boolean showComplete = !completeShown && length > 0;
					onMain(new Runnable() {
						@Override
						public void run() {
							if (showComplete) {
								callBack.onLoading(length, length);
							}
							callBack.onSuccess(file);
						}
					});
				}

				@Override
				public void onFailure(final int statusCode, Header[] headers,
						final Throwable throwable, File file) {
					onMain(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(throwable, statusCode,
									throwable != null ? throwable.getMessage() : null);
						}
					});
				}
			};
		} catch (final AssertionError e) {
			// The handler could not make the target's folder.
			onMain(new Runnable() {
				@Override
				public void run() {
					callBack.onFailure(e, 0, e.getMessage());
				}
			});
			return;
		}
		client.get(url, responseHandler);
	}

	private void onMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
}
