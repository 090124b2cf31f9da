/*
 * Shares a stored post through a chosen share service in the background. start packs the service
 * and post ids into an intent. onHandleIntent runs on the worker thread: it loads the post, picks
 * the service, and for photo posts posts a runnable to the handler that loads any uncached
 * originals. sharePost runs after each load, hands the post to shareAsync only once every original
 * is cached, and shows a toast with the result.
 */
package org.melberia.android.tview.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import org.melberia.android.tumblr.Post;
import org.melberia.android.tumblr.TumblrApi;
import org.melberia.android.tview.R;

public class BackgroundShareService extends IntentService {

	/**
	 * Created in the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the service. The load and share steps run there, not on the worker thread.
	 */
	private Handler handler;

	public static void start(Activity activity, int serviceId, long postId) {
		Intent intent = new Intent(activity, BackgroundShareService.class);
		intent.putExtra("ServiceID", serviceId);
		intent.putExtra("PostID", postId);
		activity.startService(intent);
	}

	public BackgroundShareService() {
		super("BackgroundShareService");
		handler = new Handler();
	}

	/**
	 * 
	 * @param name : String used to name the worker thread, important only for
	 *            debugging.
	 */
	public BackgroundShareService(String name) {
		super(name);
	}

	/**
	 * Called once per finished photo load, so it rechecks the cache and does nothing until the
	 * last original is present. Non-photo posts pass the check directly.
	 */
	private void sharePost(final Post post, final ShareService service) {
		boolean all_photos_loaded = true;
		
		if (post.getPostType().equals("photo"))
		{
			for (Post.Photo photo : post.photos) {
				if (photo.original.isCached() == false) {
					all_photos_loaded = false;
					break;
				}
			}
		}

		if (all_photos_loaded) {
			final Context appContext = this.getApplicationContext();
			try {
				service.shareAsync(post, new ShareService.ShareCallback() {
					@Override
					public void onShareFinished(Exception ex) {
						// A null exception means success; the message ids come from the service.
						int messageId = (ex != null) ?
								service.getFailureMessage() : service.getSuccessMessage();
						Toast.makeText(appContext,
								messageId, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				// Catches exceptions thrown while starting the async share, which never reach the
				// callback.
				Toast.makeText(appContext,
						service.getFailureMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		final Context appContext = this.getApplicationContext();
		String extState=Environment.getExternalStorageState();
		// Only shows a toast; processing continues without mounted external storage.
		if (!Environment.MEDIA_MOUNTED.equals(extState)) {
			Toast.makeText(appContext, R.string.no_sd_storage, Toast.LENGTH_SHORT).show();
		}
		// A missing PostID reads as 0 and is looked up like any other id; a null post ends the
		// request.
		final long postID = aIntent.getLongExtra("PostID", 0);
		final Post post = TumblrApi.getPost(appContext, postID);
		if (post == null)
			return;
		ShareService temp = null;
		// Only id 1 maps to a service. Any other value, including a missing extra, leaves service
		// null and the request is dropped.
		switch (aIntent.getIntExtra("ServiceID", 0))
		{
			case 1: temp = DropboxShareService.getInstance(appContext); break;
			default: break;
		}
		final ShareService service = temp;
		if (service == null)
			return;
		
		// Only photo posts are shared; other post types end here without a toast.
		if (post.getPostType().equals("photo"))
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean allPhotosRetrieved = true;
					for (final Post.Photo photo : post.photos) {
						if (!photo.original.isCached()) {
							allPhotosRetrieved = false;
							// The load error is ignored: sharePost runs anyway and shares only if
							// every original is cached by then.
							photo.original.load(new Post.OnBitmapLoadedListener() {
								public void onBitmapLoaded(Bitmap bmp, Exception e) {
									sharePost(post, service);
								}
							});	
						}
					}

					// If all photos are already available then just share straight away.
					if (allPhotosRetrieved) {
						sharePost(post, service);
					}
				}
			});
		}
	}
}
