/*
 * Drives each photo widget from broadcasts: a boot or a standard update schedules a repeating
 * alarm for each widget, and each alarm broadcast calls refreshWidget. Each widget keeps a JSON
 * list of post ids under WidgetPosts_<id> as its queue. refreshWidget shows the last id and pops
 * it, and when one id or none remains it asks fetchNewPhotos to load dashboard photo posts and
 * refill the queue. showPhoto loads the post's first large photo asynchronously and pushes it into
 * the widget's RemoteViews, with the blog name and caption when enabled. A widget is handled only
 * after WidgetIsReady_<id> has been set.
 */
package org.melberia.android.tview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.melberia.android.tumblr.Credentials;
import org.melberia.android.tumblr.DashboardPostList;
import org.melberia.android.tumblr.Post;
import org.melberia.android.tumblr.PostList;
import org.melberia.android.tumblr.TumblrApi;
import org.json.JSONArray;

public class WidgetProvider extends AppWidgetProvider
{
  /**
   * Set while a dashboard load started by this instance is running, so that fetchNewPhotos does
   * not start a second one; it is cleared when the listener runs.
   */
  private boolean updatePending = false;

  private void refreshWidget(Context context, int appWidgetId)
  {
    String idsJson = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetPosts_" + appWidgetId, "[]");
    long postId = 0;
    JSONArray postIds = null;
    try {
      postIds = new JSONArray(idsJson);
      // The next post to show is the last entry. On an empty list getLong(-1) throws and postId
      // stays 0, and unreadable JSON also leaves it at 0.
      postId = postIds.getLong(postIds.length() - 1);
    } catch (Exception e1) {
      // ignore
    }
    
    if (postId == 0) {
      fetchNewPhotos(context, appWidgetId, 0);
    } else {
      showPhoto(context, appWidgetId, postId);
      // A sole remaining id is kept, so it serves as the startId threshold and is shown again if
      // the fetch finds nothing newer. Trace: [9,7,5] shows 5 and saves [9,7], then shows 7 and
      // saves [9], then shows 9 and fetches ids above 9.
      if (postIds.length() <= 1) {
        // next action
        fetchNewPhotos(context, appWidgetId, postId);
      } else {
        // remove last
        try {
          JSONArray newIds = new JSONArray();
          // Rebuilds the list without its last entry, the one just shown.
          for (int i = 0; i < postIds.length() - 1; i++) {
            newIds.put(postIds.getLong(i));
          }
          savePostIds(context, appWidgetId, newIds);
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * With startId 0, one loaded post is shown at once and the others are saved. Otherwise only ids
   * above startId are saved, and they are shown on later refreshes.
   */
  private void fetchNewPhotos(final Context context, final int appWidgetId, final long startId)
  {
    if (updatePending) return;
    // These are the tokens saved by the settings screen, or empty strings when they are missing.
    String key = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetAccountAccessTokenKey_" + appWidgetId, "");
    String secret = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetAccountAccessTokenSecret_" + appWidgetId, "");
    updatePending = true;
    DashboardPostList posts = new DashboardPostList(new Credentials(key, secret), "photo");
    posts.refresh(new PostList.OnPostsLoadedListener() {
      @Override
      public void onPostsLoaded(ArrayList<Post> allPosts, ArrayList<Post> newPosts, int status)
      {
        updatePending = false;
        // A failed load (non-zero status) leaves the stored list unchanged.
        if (status == 0) {
          // store the posts
          TumblrApi.storePosts(context, allPosts);
          // set post ids
          JSONArray newIds = new JSONArray();
          long newPostId = 0;
          for (Post p: allPosts) {
            // Trace with startId 0 and posts listed as [30,20,10]: all three ids are kept and
            // newPostId ends as 10, the last one listed. The next step drops 10, so [30,20] is
            // saved and 10 is shown now, then 20 and 30 on later refreshes.
            if (p.id > startId) {
              newIds.put(p.id);
              if (startId == 0) newPostId = p.id;
            }
          }
          // The post shown now is not kept while others remain, as refreshWidget drops it.
          if (startId == 0 && newIds.length() > 1) newIds.remove(newIds.length() - 1);
          // An empty result does not overwrite the stored list, so with no newer posts the old
          // last id stays and is shown again.
          if (newIds.length() > 0) savePostIds(context, appWidgetId, newIds);
          // Load photo
          if (newPostId > 0) {
            showPhoto(context, appWidgetId, newPostId);
          }
        }
      }
    });
  }
  
  private void savePostIds(Context context, int appWidgetId, JSONArray ids)
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("WidgetPosts_" + appWidgetId, ids.toString());
    editor.commit();
  }
  
  private void showPhoto(final Context context, final int appWidgetId, long postId)
  {
    final Post post = TumblrApi.getPost(context, postId);
    // Only photo posts with at least one photo are shown. For a null post or any other post, the
    // widget keeps its current view.
    if (post != null && post.getPostType().equals("photo") && post.photos.size() > 0) {
      post.photos.get(0).large.load(new Post.OnBitmapLoadedListener() {
        @Override
        public void onBitmapLoaded(Bitmap image, Exception exception)
        {
          // A GIF download hands back no bitmap; it is read from the cache file instead.
          if (image == null && exception == null) image = post.photos.get(0).large.getCachedBitmap();
          if (image != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            updateViews.setImageViewBitmap(R.id.widget_imageView, image);
            // Hides the loading spinner once a picture is available.
            updateViews.setViewVisibility(R.id.progressbar_large, View.GONE);

            boolean showInfo = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WidgetShowPostInfo_" + appWidgetId, false);
            if (showInfo) {
              String caption = Post.stripNewlines(Post.stripHtml(post.getJsonString("caption")));
              updateViews.setTextViewText(R.id.text_caption, post.getBlogName() + ":");
              updateViews.setTextViewText(R.id.text_description, caption);
              updateViews.setViewVisibility(R.id.text_caption, View.VISIBLE);
              // The description row collapses when the stripped caption is empty, leaving only the
              // blog name line.
              updateViews.setViewVisibility(R.id.text_description, caption.length() > 0 ? View.VISIBLE : View.GONE);
              updateViews.setViewVisibility(R.id.widget_info_bar, View.VISIBLE);
            } else {
              updateViews.setViewVisibility(R.id.widget_info_bar, View.GONE);
            }

            Intent detail = new Intent(context, WidgetDetailActivity.class);
            detail.putExtra("post_id", post.id);
            // Using the widget id as the request code keeps each widget's click intent separate.
            // FLAG_CANCEL_CURRENT replaces the previous intent, so the new post_id extra takes
            // effect.
            PendingIntent intent = PendingIntent.getActivity(context, appWidgetId, detail, PendingIntent.FLAG_CANCEL_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.widget_imageView, intent);

            try {
              // A failed update is dropped, and the next alarm refresh tries again with the next
              // post.
              manager.updateAppWidget(appWidgetId, updateViews);
            } catch (Exception e) {
              // ignore
            }
          }
        }
      });
    }
  }
  
  @Override
  public void onDeleted(Context context,int[] appWidgetIds)
  {
    for (int id: appWidgetIds) {
      // Only widgets marked ready are cleaned up: their alarm is cancelled and every per-widget
      // key is removed.
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WidgetIsReady_" + id, false)) {
        WidgetAlarms.cancelAlarm(context, id);
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("WidgetIsReady_" + id);
        editor.remove("WidgetShowPostInfo_" + id);
        editor.remove("WidgetHideOwnPost_" + id);
        editor.remove("WidgetPeriod_" + id);
        editor.remove("WidgetAccountAccessTokenKey_" + id);
        editor.remove("WidgetAccountAccessTokenSecret_" + id);
        editor.remove("WidgetPosts_" + id);
        editor.commit();
      }
    }
  }
  
  @Override
  public void onDisabled(Context context)
  {
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Alarms are cleared on reboot, so ready widgets get their alarms scheduled again. The boot
    // broadcast names no widgets, so their ids come from the widget manager.
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
      int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
      for (int id: ids) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WidgetIsReady_" + id, false)) {
          // 300 seconds applies when no period is stored.
          int period = PreferenceManager.getDefaultSharedPreferences(context).getInt("WidgetPeriod_" + id, 300);
          WidgetAlarms.scheduleAlarm(context, id, period);
        }
      }
    } else if (intent.getAction().equals("org.melberia.tview.widget.update")) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // These ids come from the alarm's own extras, which hold one id per alarm.
        int[] ids = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        for (int id: ids) {
          if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WidgetIsReady_" + id, false)) {
            refreshWidget(context, id);
          }
        }
      }
    } else {
      // Other actions, including the standard update and delete broadcasts, go through
      // AppWidgetProvider, which calls onUpdate or onDeleted.
      super.onReceive(context, intent);
    }
  }
  
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    for (int id: appWidgetIds) {
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WidgetIsReady_" + id, false)) {
        // This does not refresh directly: the rescheduled alarm starts at the current time, so its
        // first broadcast performs the first refresh. Each call replaces the alarm, so repeated
        // updates do not stack alarms.
        WidgetAlarms.scheduleAlarm(context, id, PreferenceManager.getDefaultSharedPreferences(context).getInt("WidgetPeriod_" + id, 300));
      }
    }
  }
}
