/*
 * Static entry point for the remote API, and init must run first: it stores the consumer key and
 * secret, initializes Database and installs the disk cache as the process-wide ResponseCache.
 * request is the one path to the network. It builds a form POST or a query-string GET, signs it
 * with OAuth when credentials are given, runs it on the shared OkHttpClient, and requires both a
 * 2xx HTTP code and a 2xx meta status. getUserInfo, reblog and like build on it, and each Async
 * variant runs one of them on the AsyncTask thread pool, then hands the result or caught exception
 * to a callback. Account lookups go to Database, and the current account name is kept in default
 * shared preferences.
 */
package org.melberia.android.tumblr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.melberia.android.pair.StringPair;
import org.json.JSONException;
import org.json.JSONObject;

public class TumblrApi {
	
	/**
	 * Null until init runs, so the cache helpers below depend on init having been called.
	 */
	private static DiskResponseCache cache;
	static OkHttpClient httpClient = new OkHttpClient();
	private static String consumerSecret;

	private static String consumerKey;

	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * A malformed URL gives null rather than an exception.
	 */
	public static File getCacheFile(String url) {
		try {
			return cache.getCachedFile(new URI(url));
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static ArrayList<Account> getAccounts(Context context) {
		return Database.getAccounts(context);
	}

	public static Account getAccount(Context context, String name) {
		return Database.getAccount(context, name);
	}

	public static Post getPost(Context context, long postId) {
		return Database.getPost(context, postId);
	}

	/**
	 * Trades a username and password for an access token through xAuth, signed with the consumer
	 * key and secret only. The reply is read as form-encoded pairs; e.g.
	 * "oauth_token=abc&oauth_token_secret=xyz" gives Credentials("abc", "xyz"). Returns null when
	 * either value is absent, including for an empty body.
	 */
	public static Credentials loginXAuth(String username, String password)
			throws oauth.signpost.exception.OAuthCommunicationException, oauth.signpost.exception.OAuthExpectationFailedException,
			oauth.signpost.exception.OAuthMessageSignerException, IOException {
		OkHttpClient httpClient = getHttpClient();

		OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerKey, consumerSecret);

		FormBody body = new FormBody.Builder().add("x_auth_username",
				username).add("x_auth_password", password)
				.add("x_auth_mode", "client_auth").build();

		Request request = new Request.Builder()
				.url("https://www.tumblr.com/oauth/access_token").post(body)
				.build();

		// The form body is attached before signing, since OAuth signatures cover form-encoded body
		// parameters.
		request = (Request) consumer.sign(request).unwrap();

		Response response = httpClient.newCall(request).execute();
		String responseString = response.body().string();

		String[] pairs = TextUtils.split(responseString, "&");

		String token = null;
		String tokenSecret = null;

		for (String pair : pairs) {
			// A piece without exactly one '=' is skipped, and values are used as received, with no
			// URL decoding.
			String[] tokens = TextUtils.split(pair, "=");
			if (tokens.length == 2) {
				if (tokens[0].equals("oauth_token")) {
					token = tokens[1];
				} else if (tokens[0].equals("oauth_token_secret")) {
					tokenSecret = tokens[1];
				}
			}
		}

		if ((token == null) || (tokenSecret == null)) {
			return null;
		}

		return new Credentials(token, tokenSecret);
	}

	/**
	 * Reads response.user from the reply; a missing key throws JSONException, while network and
	 * API errors come out of request unchecked.
	 */
	public static UserInfo getUserInfo(Credentials token) throws JSONException {
		JSONObject _response = request("GET",
				"https://api.tumblr.com/v2/user/info", null, token);

		JSONObject user = _response.getJSONObject("response").getJSONObject(
				"user");
		return new UserInfo(user);
	}

	/**
	 * Any method other than "POST" is sent as a GET. A null params counts as empty, and a null
	 * token means an unsigned call. Returns the whole reply object, meta included, and failures
	 * propagate as thrown, whether checked or not.
	 */
	public static JSONObject request(String method, String _url,
			List<StringPair> params, Credentials token) {

		if (params == null) {
			params = new ArrayList<StringPair>();
		}

		try {
			OkHttpClient httpClient = getHttpClient();

			Request.Builder requestBuilder = new Request.Builder();

			Request request;
			if (method.equals("POST")) {
				requestBuilder = requestBuilder.url(_url);

				FormBody.Builder bodyBuilder = new FormBody.Builder();
				for (StringPair pair : params) {
					bodyBuilder.add(pair.getName(), pair.getValue());
				}
				FormBody body = bodyBuilder.build();
				request = requestBuilder.post(body).build();
			} else {
				// Only the scheme, host, path and query of _url are read, so any port in _url is not
				// carried over.
				URI uri = new URI(_url);

				HttpUrl.Builder u = new HttpUrl.Builder();

				// addPathSegments splits on '/' and appends each piece to the builder's root, so
				// the leading slash is dropped first; e.g. "/v2/user/info" becomes "v2/user/info".
				String path = uri.getPath();

				if (path.startsWith("/")) {
					path = path.substring(1);
				}

				// The query already in _url keeps its encoding, and params are added after it,
				// each encoded by addQueryParameter.
				u = u.scheme(uri.getScheme()).host(uri.getHost()).addPathSegments(path).encodedQuery(uri.getRawQuery());

				for (StringPair pair : params) {
					u.addQueryParameter(pair.getName(), pair.getValue());
				}

				requestBuilder = requestBuilder.url(u.build());

				request = requestBuilder.get().build();
			}

			// Signing comes after the URL and body are final, because the signature covers the
			// query and form parameters.
			if (token != null) {
				request = (Request) token.createOAuthConsumer().sign(request).unwrap();
			}

			Response response = httpClient.newCall(request).execute();

			String responseString = response.body().string();

			// Integer division checks only the class of the code: 200 or 201 pass, while 404 gives
			// 4 and throws with code -1 and the raw body.
			if (response.code() / 100 != 2) { throw new ApiException(-1,
					responseString); }

			JSONObject _response = new JSONObject(responseString);

			JSONObject _meta = _response.getJSONObject("meta");
			// Even with a 2xx HTTP code, the status read from the meta block must also be in the
			// 200s.
			ApiException meta = new ApiException(_meta);

			if ((meta.statusCode / 100) != 2) {
				throw meta;
			}

			return _response;
		}

		catch (Throwable e) {
			// Checked exceptions such as IOException, URISyntaxException or JSONException escape
			// without a throws clause, so callers that catch Exception still see them. The throw
			// keyword only satisfies the compiler, because sneakyThrow never returns.
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked or not, unchanged.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static void storePosts(Context context, ArrayList<Post> posts) {
		Database.savePosts(context, posts);
	}

	/**
	 * Must run before loginXAuth and the cache helpers, which read the fields set here. The cache
	 * becomes the default ResponseCache for the whole process, not only for this client.
	 */
	public static void init(String consumerKey, String consumerSecret,
			String cacheRoot, Context context) {
		TumblrApi.consumerKey = consumerKey;
		TumblrApi.consumerSecret = consumerSecret;

		Database.initialize(context);
		cache = new DiskResponseCache(new File(cacheRoot));

		ResponseCache.setDefault(cache);
	}

	public static interface LoginCallback {
		public void onComplete(Credentials credentials,
				Exception exception);
	}

	public static void loginAsync(String username, String password,
			LoginCallback callback) {
		// The two strings arrive as data[0] and data[1] in doInBackground.
		new LoginTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { username,
				password });
	}

	/**
	 * Runs loginXAuth on a worker thread and reports on the main thread. Both callback arguments
	 * can be null together when the reply held no token, since that case returns null without an
	 * exception.
	 */
	private static class LoginTask extends AsyncTask<String, Void, Credentials> {
		private Exception error;
		private LoginCallback callback;

		public LoginTask(LoginCallback callback) {
			this.callback = callback;
		}



		@Override
		protected Credentials doInBackground(String... data) {
		

			Credentials credentials = null;

			try {
				credentials = loginXAuth(data[0], data[1]);
			} catch (Exception e) {
				error = e;
			}

			return credentials;
		}
		
		@Override
		protected void onPostExecute(Credentials credentials) {
			deliverResult(credentials);
		}

		protected void deliverResult(Credentials credentials) {
			callback.onComplete(credentials, error);
		}
	}

	/**
	 * Optional values are sent only when non-null. publishOn goes out as the "state" parameter,
	 * and a false twitter flag adds tweet=off. Runs synchronously and throws whatever request
	 * throws.
	 */
	public static void reblog(Post post, String comment, String tags,
			String publishOn, boolean twitter, String account,
			Credentials credentials) {
		
		List<StringPair> parameters = new ArrayList<StringPair>();

		parameters.add(new StringPair("id", Long.toString(post.id)));
		parameters.add(new StringPair("reblog_key", post.reblogKey));

		if (comment != null) {
			parameters.add(new StringPair("comment", comment));
		}

		if (tags != null) {
			parameters.add(new StringPair("tags", tags));
		}

		if (publishOn != null) {
			parameters.add(new StringPair("state", publishOn));
		}

		if (!twitter) {
			parameters.add(new StringPair("tweet", "off"));
		}

		TumblrApi.request("POST",
				"https://api.tumblr.com/v2/blog/" + account + "/post/reblog",
				parameters, credentials);
		
	}

	public static interface ReblogCallback {
		public void onComplete(Exception exception);
	}

	/**
	 * Follows the same pattern as LoginTask: reblog runs off the main thread, any exception is
	 * kept in error, and the callback receives it, or null on success, in onPostExecute.
	 */
	private static class ReblogTask extends AsyncTask<Void, Void, Void> {
		private Exception error;
		private ReblogCallback callback;

		private Post post;
		private String comment;
		private String tags;
		private String publishOn;
		private boolean twitter;
		private String account;
		private Credentials credentials;

		public ReblogTask(Post post, String comment, String tags,
				String publishOn, boolean twitter, String account,
				Credentials credentials, ReblogCallback callback) {
			this.post = post;
			this.comment = comment;
			this.tags = tags;
			this.publishOn = publishOn;
			this.twitter = twitter;
			this.account = account;
			this.credentials = credentials;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... data) {
			try {
				reblog(post, comment, tags, publishOn, twitter, account, credentials);
			} catch (Exception e) {
				error = e;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void data) {
			deliverResult(data);
		}

		protected void deliverResult(Void data) {
			callback.onComplete(error);
		}
	}

	public static void reblogAsync(Post post, String comment, String tags,
			String publishDate, boolean twitter, String account,
			Credentials token, ReblogCallback callback) {
		new ReblogTask(post, comment, tags, publishDate, twitter, account,
				token, callback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Calls the unlike endpoint when post.liked is true and like otherwise, so the call toggles
	 * the current state; post.liked itself is not changed here.
	 */
	public static void like(Post post, Credentials credentials) {
	
		List<StringPair> parameters = new ArrayList<StringPair>();
		parameters.add(new StringPair("id", Long.toString(post.id)));
		parameters.add(new StringPair("reblog_key", post.reblogKey));
		TumblrApi.request("POST","https://api.tumblr.com/v2/user/"
						+ (post.liked ? "unlike" : "like"), parameters,
				credentials);
		
	}

	public static interface LikeCallback {
		public void onComplete(Exception exception);
	}

	/**
	 * Runs like in the background and passes the stored exception, or null, to the callback on the
	 * main thread.
	 */
	private static class LikeTask extends AsyncTask<Void, Void, Void> {

		private Exception error;

		private Credentials credentials;
		private Post post;
		private LikeCallback callback;

		public LikeTask(Post post, Credentials credentials,
				LikeCallback callback) {
			this.post = post;
			this.credentials = credentials;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... data) {
		
			try {
				like(post, credentials);
			} catch (Exception e) {
				error = e;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void data) {
			deliverResult(data);
		}

		protected void deliverResult(Void data) {
			callback.onComplete(error);
		}
	}

	public static void likeAsync(Post post, Credentials credentials,
			LikeCallback callback) {
		new LikeTask(post, credentials, callback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static interface UserInfoCallback {
		public void onComplete(UserInfo ui, Exception e);
	}

	/**
	 * The Credentials given to executeOnExecutor arrive as data[0]. A failure leaves the result
	 * null and the exception in error.
	 */
	private static class UserInfoTask extends AsyncTask<Credentials, Void, UserInfo> {

		private Exception error;
		private UserInfoCallback callback;

		public UserInfoTask(UserInfoCallback callback) {
			this.callback = callback;
		}
		
		@Override
		protected UserInfo doInBackground(Credentials... data) {
		

			UserInfo ui = null;

			try {
				ui = getUserInfo(data[0]);
			} catch (Exception e) {
				error = e;
			}

			return ui;
		}
		
		@Override
		protected void onPostExecute(UserInfo ui) {
			deliverResult(ui);
		}

		protected void deliverResult(UserInfo ui) {
			callback.onComplete(ui, error);
		}
	}

	public static void fetchUserInfo(Credentials credentials,
			UserInfoCallback callback) {
		new UserInfoTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,credentials);
	}

	public static boolean accountExists(Context context, Account account) {
		return getAccount(context, account.name) != null;
	}

	public static String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * Looks up the name saved by setCurrentAccount. If none is stored or no account has that name,
	 * it falls back to the first stored account, and it returns null when there are none.
	 */
	public static Account getCurrentAccount(Context context) {
		Account a = getAccount(
				context,
				PreferenceManager.getDefaultSharedPreferences(context)
						.getString("TumblrCurrentAccount", ""));

		if (a == null) {
			ArrayList<Account> accounts = TumblrApi.getAccounts(context);
			if (accounts.size() > 0) {
				a = accounts.get(0);
			}
		}

		return a;
	}

	public static void addAccount(Context context, Account account) {
		Database.insertAccount(context, account);
	}

	/**
	 * Passes the URI to the cache's recordAccess; a malformed URL is ignored.
	 */
	public static void evictCache(String url) {
		try {
			cache.recordAccess(new URI(url));
		} catch (URISyntaxException e) {
		}
	}

	public static String getConsumerSecret() {
		return consumerSecret;
	}

	public static void removeAccount(Context context, Account account) {
		Database.deleteAccount(context, account.name);
	}

	public static boolean clearCache(Context context) {
		return cache.clear();
	}

	public static void setCurrentAccount(Context context, Account account) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("TumblrCurrentAccount", account.name);
		// commit writes synchronously, so the choice is stored before getCurrentAccount next reads
		// it.
		editor.commit();
	}
}
