/*
 * Shows one post full screen from a widget tap. onCreate sets up the full-screen helper and a
 * gesture detector, then looks the post up by its "post_id" extra in TumblrApi's store. When the
 * post is not there, it fetches the post over the network, stores it and shows it, or toasts and
 * finishes when nothing comes back. showPost fills the caption and loads the first photo's
 * original image. The post field is shared by the gesture handlers and the fetch callback, and
 * runActions does nothing until that field is set.
 */
package org.melberia.android.tview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.Blog;
import org.melberia.android.tumblr.Post;
import org.melberia.android.tumblr.PostFetcher;
import org.melberia.android.tumblr.TumblrApi;
import org.melberia.android.tview.fullscreen.FullScreenHelper;
import org.melberia.android.tview.service.BackgroundShareService;

/**
 * The screen a widget tap opens: the post named by the "post_id" extra, full screen. A single tap
 * toggles the system UI, a double tap and a long press run the gesture actions chosen in
 * SettingActivity (GestureActionID_0 and GestureActionID_2).
 */
public class WidgetDetailActivity extends Activity
{
  /**
   * Null until onCreate finds the post in the store or the fetch callback delivers it; like()
   * later flips its liked flag in place.
   */
  private Post post;
  private FullScreenHelper fullScreenHelper;
  private GestureDetector gestureDetector;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.widget_detail);

    fullScreenHelper = FullScreenHelper.create(this, getWindow().getDecorView(), 2);
    fullScreenHelper.setupUi();

    // Single taps use onSingleTapConfirmed, which GestureDetector calls only once a second tap can
    // no longer follow, so a double tap never also toggles the system UI.
    gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        fullScreenHelper.toggleUi();
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        // The preference is read on every gesture, so a change made in settings applies without
        // reopening the screen; the default 0 has no bits set, so runActions then does nothing.
        runActions(PreferenceManager.getDefaultSharedPreferences(WidgetDetailActivity.this).getInt("GestureActionID_0", 0));
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
        runActions(PreferenceManager.getDefaultSharedPreferences(WidgetDetailActivity.this).getInt("GestureActionID_2", 0));
      }
    });

    // A missing extra yields 0, which is looked up and fetched like any other id.
    long postId = getIntent().getLongExtra("post_id", 0);
    post = TumblrApi.getPost(this, postId);
    if (post != null) {
      showPost();
    } else {
      // Posts live in an in-memory database, so after a restart the post is fetched again and
      // stored for the share service.
      PostFetcher.fetchPost(postId, new PostFetcher.OnPostFetchedListener() {
        @Override
        public void onPostFetched(Post fetched, Exception exception)
        {
          // The exception is not inspected: any null result gives the load_failed toast and closes
          // the screen.
          if (fetched == null) {
            Toast.makeText(WidgetDetailActivity.this, R.string.load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
          }
          post = fetched;
          storePost();
          showPost();
        }
      });
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches that reach the activity all go through the detector, and its return value reports
    // whether the event was consumed.
    return gestureDetector.onTouchEvent(event);
  }

  private void storePost()
  {
    // storePosts takes a list, so the single post is wrapped in a one-element list; reused after a
    // fetch and after a like so the stored copy matches the field.
    ArrayList<Post> posts = new ArrayList<Post>();
    posts.add(post);
    TumblrApi.storePosts(this, posts);
  }

  private void showPost()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    TextView caption = (TextView)findViewById(R.id.detail_caption);
    // ShowPostInfo defaults to true. HTML is stripped first, then newlines: "<p class=\"x\">a
    // <b>b</b>\r\nc</p>" becomes "a bc".
    if (prefs.getBoolean("ShowPostInfo", true)) {
      caption.setText(Post.stripNewlines(Post.stripHtml(post.getJsonString("caption"))));
      caption.setVisibility(View.VISIBLE);
    } else {
      caption.setVisibility(View.GONE);
    }

    // A post without photos, such as a video post whose photos list is null, keeps its caption and
    // leaves the image view empty.
    if (post.photos == null || post.photos.size() == 0) return;
    final ImageView image = (ImageView)findViewById(R.id.detail_image);
    // A GIF is shown at its own size unless "fit_gif" is on; other photos always fit the screen.
    boolean fit = !post.hasGifPhoto() || prefs.getBoolean("fit_gif", false);
    image.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
    // Only the first photo of a photoset is shown; when the post has no original_size, original is
    // the same object as large.
    final Post.PhotoImage original = post.photos.get(0).original;
    original.load(new Post.OnBitmapLoadedListener() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Exception error)
      {
        // A GIF download hands back no bitmap; it is read from the cache file instead.
        image.setImageBitmap(bitmap != null ? bitmap : original.getCachedBitmap());
      }
    });
  }

  /**
   * Bit 1 reblogs, bit 2 likes, bit 4 saves to Dropbox, as SettingActivity stores them.
   */
  private void runActions(int actions)
  {
    // A gesture made before the fetch finishes finds post null and is ignored.
    if (post == null) return;
    // Each bit is tested on its own: actions 5 (1 | 4) reblogs and starts the share service but
    // does not like. Reblog and like are asynchronous, so their toasts can arrive in either order.
    if ((actions & 1) != 0) reblog();
    if ((actions & 2) != 0) like();
    if ((actions & 4) != 0) BackgroundShareService.start(this, 1, post.id);
  }

  private void toast(int messageId)
  {
    Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Reblogs to the blog chosen in settings (ReblogToAccount / ReblogToBlog), or to the current
   * account's primary blog when none is chosen, in the chosen reblog_state.
   */
  private void reblog()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String accountName = prefs.getString("ReblogToAccount", "");
    String blogName = prefs.getString("ReblogToBlog", "");
    // Both names must be non-empty; a blog name without an account name falls back to the current
    // account's primary blog.
    boolean chosen = accountName.length() > 0 && blogName.length() > 0;
    Account account = chosen ? TumblrApi.getAccount(this, accountName) : TumblrApi.getCurrentAccount(this);
    if (account == null) {
      toast(R.string.no_account);
      return;
    }
    // A chosen blog is looked up inside the chosen account; a missing blog reports reblog_failed,
    // while a missing account reports no_account.
    Blog blog = chosen ? account.findBlog(this, blogName) : account.getPrimaryBlog(this);
    if (blog == null) {
      toast(R.string.reblog_failed);
      return;
    }
    // reblog_state falls back to "published" when it is unset.
    TumblrApi.reblogAsync(post, null, null, prefs.getString("reblog_state", "published"), true,
        blog.getHost(), account.accessToken, new TumblrApi.ReblogCallback() {
      @Override
      public void onComplete(Exception exception)
      {
        toast(exception == null ? R.string.reblog_finished : R.string.reblog_failed);
      }
    });
  }

  /**
   * Likes the post, or unlikes it when it is already liked, with the current account.
   */
  private void like()
  {
    Account account = TumblrApi.getCurrentAccount(this);
    if (account == null) {
      toast(R.string.no_account);
      return;
    }
    TumblrApi.likeAsync(post, account.accessToken, new TumblrApi.LikeCallback() {
      @Override
      public void onComplete(Exception exception)
      {
        if (exception == null) {
          // The local flag flips only after the server call succeeds, and the post is stored again
          // so the stored copy keeps the new state.
          post.liked = !post.liked;
          storePost();
          toast(R.string.like_finished);
        } else {
          toast(R.string.like_failed);
        }
      }
    });
  }
}
