/*
 * Runs a subclass's blocking share on AsyncTask's thread pool and reports the result back.
 * shareAsync starts a ShareTask, whose background step calls share and captures any exception.
 * onPostExecute then passes that exception, or null on success, to the callback on the main
 * thread.
 */
package org.melberia.android.tview.service;

import android.os.AsyncTask;

import org.melberia.android.tumblr.Post;

public class ShareService {
	private class ShareTask extends AsyncTask<Void,Void,Void> {
		private Post post;
		private ShareCallback callback;
		private Exception error;

		public ShareTask(Post post, ShareCallback callback) {
			this.post = post;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void ... arg0) {
			try {
				share(post);
			} catch (Exception ex) {
				error = ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// The callback must be non-null; it is invoked without a check.
			callback.onShareFinished(error);
		}
	}

	public interface ShareCallback {
		public void onShareFinished(Exception ex);
	}

	/**
	 * The base version does nothing, so calling shareAsync on this class reports success.
	 */
	public void share(Post post) {
		// do nothing
	}

	/**
	 * Both message getters return 0 here as no message id; subclasses supply string resources.
	 */
	public int getSuccessMessage() {
		return 0;
	}

	public int getFailureMessage() {
		return 0;
	}

	public void shareAsync(Post post, ShareCallback callback) {
		// The thread pool executor lets several shares run in parallel rather than one after
		// another.
		new ShareTask(post, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
