/*
 * Implements the share service for Dropbox as a single shared instance. On Fire TV, linking opens
 * the Dropbox connect page in a web view and remembers a random state for isOauthState to check.
 * Elsewhere it starts the Dropbox SDK flow, after which completeLink stores the token in the
 * "prefs" preferences. share uploads each cached photo original to the Dropbox root, using a
 * client built from that stored token.
 */
package org.melberia.android.tview.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxRequestUtil;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.android.FixedSecureRandom;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.Locale;

import org.melberia.android.WebViewActivity;
import org.melberia.android.tumblr.Post;
import org.melberia.android.tview.App;
import org.melberia.android.tview.R;

public class DropboxShareService extends ShareService {

	private Context context;

	private static DropboxShareService instance;

	// the state that startLink sent, which the redirect back must carry
	private String oauthState;

	private DropboxShareService(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the context from the first call; contexts passed later are ignored.
	 */
	public static DropboxShareService getInstance(Context context) {
		if (null == instance)
			instance = new DropboxShareService(context);
		return instance;
	}

	/**
	 * Failures, including checked exceptions, are rethrown unchanged through sneakyThrow. They
	 * leave share and are captured by the async task as a failed share.
	 */
	private void uploadFile(File localFile, String toFileName) {
		try (FileInputStream fis = new FileInputStream(localFile)) {
			String path = "/" + toFileName;
			
			DbxClientV2 client = createClient();
			client.files().uploadBuilder(path).uploadAndFinish(fis);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static AuthActivity.SecurityProvider randomProvider = new AuthActivity.SecurityProvider() {
		@Override
		public SecureRandom getSecureRandom() {
			return FixedSecureRandom.get();
		}
	};

	/**
	 * Produces "oauth2:" followed by 32 lowercase hex digits, two per random byte. Masking with
	 * 0xFF turns a byte of -1 into "ff" rather than a sign-extended value.
	 */
	private String generateOauthState() {
		byte [] random = new byte[16];
		secureRandom().nextBytes(random);
		StringBuilder sb = new StringBuilder();
		sb.append("oauth2:");
		for (int i = 0; i < random.length; i++) {
			sb.append(String.format("%02x", random[i] & 0xFF));
		}
		return sb.toString();
	}

    /**
     * Falls back to a new SecureRandom only when randomProvider is null.
     */
    private static SecureRandom secureRandom() {
        AuthActivity.SecurityProvider provider = randomProvider;
        if (provider != null) {
            return provider.getSecureRandom();
        }
        return new SecureRandom();
    }

	private String getAccessToken() {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("DROPBOX_ACCESS_TOKEN", null);
	}

	/**
	 * editor.clear removes every entry in the "prefs" file, not only the Dropbox token.
	 */
	private void clearAccessToken() {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Returns null when no token is stored; isLinked relies on that as the not-linked signal.
	 */
	private DbxClientV2 createClient()
	{
		String accessToken = getAccessToken();
		if (accessToken != null) {
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("camiapp")
				.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
				.build();
			return new DbxClientV2(requestConfig, accessToken);
		}
		else {
			return null;
		}
	}

	public void saveAccessToken(String accessToken) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DROPBOX_ACCESS_TOKEN", accessToken);
		editor.commit();
	}

	@Override
	public void share(Post post) {
		if (post.getPostType().equals("photo"))
		{
			for (Post.Photo photo : post.photos) {
				File photoFile = photo.original.getCachedFile();
				String extension = photo.original.getExtension();
				// For example, blog "b" and post 42 with two jpg photos give "b_42_1.jpg" and
				// "b_42_2.jpg", while a single photo gives "b_42.jpg". The number comes from
				// indexOf, so it is the position of the first matching photo.
				String postID = Long.toString(post.id);
				String blogName = post.getBlogName();
				// format is blogname_postID_1.ext if there's more than one photo
				// or format blogname_postID.ext if there's one
				uploadFile(photoFile, blogName + "_" + postID + ((post.photos.size() > 1) ? "_" + Integer.toString(post.photos.indexOf(photo) + 1) : "") + "." + extension);
			}
		}
	}

	public boolean isLinked() {
		// Linked means only that a token is stored; the token is not checked with Dropbox.
		if (createClient() != null)
			return true;
		else
			return false;
	}

	public void unlink() {
		clearAccessToken();
	}

	public void startLink(Context context) {
		if (App.isFireTv) {
			Locale locale = Locale.getDefault();
			// oauthState is replaced on each call, so only the latest link attempt's state will
			// match.
			String [] params = new String[] {
				"k", "YOUR_DROPBOX_APP_KEY",
				"n", "0",
				"api", "1",
				"state", oauthState = generateOauthState(),
			};
			String url = DbxRequestUtil.buildUrlWithParams(
					locale.toString(), "www.dropbox.com", "1/connect",
					params);
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);
			context.startActivity(intent);
		} else {
			Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
		}
    }

    /**
     * Returns false until startLink has taken the Fire TV path, because oauthState stays null
     * otherwise.
     */
    public boolean isOauthState(String state) {
		return oauthState != null && oauthState.equals(state);
    }

    public boolean completeLink() {
		// Returns false when the SDK flow has produced no token, leaving any stored token
		// unchanged.
		String token = Auth.getOAuth2Token();
		if (token != null) {
			saveAccessToken(token);
			return true;
		}
		else {
			return false;
		}
    }

	@Override
	public int getSuccessMessage() {
		return R.string.save_dropbox_finished;
	}

	@Override
	public int getFailureMessage() {
		return R.string.save_dropbox_failed;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
