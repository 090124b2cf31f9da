/*
 * Implements the settings screen that manages Tumblr accounts, the reblog target and post state,
 * the gesture action masks, the Dropbox link, the cache clear and the about links. onStart
 * rebuilds the account list, wires the preference click handlers and calls refreshSummaries. Most
 * clicks open a dialog by ID through showDialog. onCreateDialog builds that dialog from the
 * current SharedPreferences and account list, and handlers inside it write preferences and call
 * refreshSummaries again. Dialogs that carry the dismiss listener are removed on dismiss, so each
 * later showing rebuilds them from current data. The dropboxLinkPending flag connects a link
 * started from the checkbox to its completion in onResume.
 */
package org.melberia.android.tview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.melberia.android.WebViewActivity;
import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.Blog;
import org.melberia.android.tumblr.Credentials;
import org.melberia.android.tumblr.TumblrApi;
import org.melberia.android.tumblr.UserInfo;
import org.melberia.android.tview.service.DropboxShareService;

/**
 * Settings activity built on the older PreferenceActivity API. Every dialog is created by ID
 * through showDialog and onCreateDialog, not as a dialog fragment.
 */
public class SettingActivity extends PreferenceActivity {

	// ジェスチャーアクションのID
	private static final int ACTION_ID_REBLOG = 0;
	/**
	 * Each action ID is also a bit position in the GestureActionID_n masks, so reblog is bit value
	 * 1, like is 2 and save is 4.
	 */
	private static final int ACTION_ID_LIKE = 1;
	private static final int ACTION_ID_SAVE = 2;

	// ダイアログのID
	private static final int ActivityReblogToDialogId = 1;
	/**
	 * All fixed dialog IDs are positive, because onCreateDialog treats any ID of zero or below as
	 * an account deletion request for the account at index -id.
	 */
	private static final int ClearCacheDialogId = 2;
	private static final int ActivityClearingDialogId = 3;
	private static final int ActivityStateDialogId = 4;
	private static final int ActivityOssLicenseDialogId = 5;
	/**
	 * Gesture dialog IDs are 10 plus the gesture number used in the GestureActionID_n key. 10 is
	 * gesture 0 (double tap) and 12 is gesture 2 (long press), and the default branch of
	 * onCreateDialog decodes them that way.
	 */
	private static final int ActivityGestureDoubleTapDialogId = 10;
	private static final int ActivityGestureLongPressDialogId = 12;
	private static final int ActivityNewAccountProgressDialogId = 50;
	private static final int ActivityNewAccountFailedDialogId = 51;
	private static final int ActivityDupNewAccountDialogId = 52;
	private static final int AddNewAccountDialogId = 53;

	// Dropbox共有との連携を扱う。
	private DropboxShareService dropbox;
	// Dropboxとのリンク処理を開始したかどうかのフラグ。
	// onResumeの際に利用する。
	private boolean dropboxLinkPending;

	// 同梱されているライセンス情報の文字列を返す。
	private String readLicenseText() {
		// Any failure, such as a missing asset, ends in the catch below and yields null, so the
		// license TextView shows no text.
		try {
			InputStream is;
			AssetManager asset = getResources().getAssets();
			is = asset.open("license.txt");

			// The text is read line by line and each line gets a trailing newline, so the result
			// always ends with one when the file is not empty.
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
				total.append("\n");
			}
			r.close();
			return total.toString();

		} catch (Exception e) {
			return null;
		}
	}

	// アクションIDに対応するラベルを返す。
	private String getActionLabel(int actionID) {
		int id = 0;
		switch (actionID) {
		case ACTION_ID_REBLOG:
			id = R.string.reblog;
			break;
		case ACTION_ID_LIKE:
			id = R.string.like;
			break;
		case ACTION_ID_SAVE:
			id = R.string.save;
			break;
		// IDs outside 0 to 2 give null. describeActions and the gesture dialog only ask for 0 to
		// 2, so their labels are never null.
		default:
			return null;
		}
		return getString(id);
	}

	// ジェスチャーアクションID群から、
	// アクションの説明文字列を作り、返す。
	private String describeActions(int actions) {
		ArrayList<String> actionLabels = new ArrayList<String>();
		// Only bits 0 to 2 are read and higher bits are ignored. For example, a mask of 5 (binary
		// 101) yields the reblog and save labels.
		for (int i = 0; i < 3; i++) {
			if ((actions & (1 << i)) != 0) {
				actionLabels.add(getActionLabel(i));
			}
		}
		if (actionLabels.size() > 0) {
			StringBuffer d = new StringBuffer();
			for (String s : actionLabels) {
				d.append(s);
				// Adds a separator after every label except the last, so a mask of 3 becomes
				// "reblog label, like label".
				if (actionLabels.indexOf(s) < actionLabels.size() - 1) {
					d.append(", ");
				}
			}
			return d.toString();
		} else {
			// A mask of 0, or one with only higher bits set, shows the "none" string.
			return getString(R.string.none);
		}
	}

	// アカウント情報のPreferenceを削除し、再読み込みする。
	// アカウントを追加したくなった場合、
	// 新規ログインを行うための、専用のPreferenceも新しく作る。
	private void refreshAccounts() {
		// Assumes setting.xml defines an "account" category. There is no null check here, unlike
		// the other lookups.
		PreferenceCategory accountCategory = (PreferenceCategory) findPreference("account");
		final SettingActivity activity = this;

		// Clears the old entries first, so calling this again after an add or remove does not
		// duplicate rows.
		accountCategory.removeAll();

		final ArrayList<Account> accounts = TumblrApi.getAccounts(this);

		// 各アカウントのPreferenceを作る。
		for (final Account account : accounts) {
			Preference pref = new Preference(this);
			pref.setTitle(account.name);
			// The click handler uses the list index from this rebuild. For example, the third
			// account opens dialog ID -2, and onCreateDialog turns that back into accounts.get(2).
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// アカウント削除ダイアログのIDは、アカウントの位置の符号を反転したもの。
					activity.showDialog(-accounts.indexOf(account));
					return false;
				}
			});
			accountCategory.addPreference(pref);
		}

		// 新しくアカウントを作るためのPreferenceを作る。
		{
			// The "new account" row is always appended last, after all account rows, and it opens
			// the login dialog.
			Preference pref = new Preference(this);
			pref.setTitle(R.string.new_account);
			pref.setSummary(R.string.new_account_summary);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingActivity.this.showDialog(AddNewAccountDialogId);
					return false;
				}
			});
			accountCategory.addPreference(pref);

		}
	}

	// サマリーの表示を更新する。
	// リブログ先Blog、状態、Dropbox共有のOn/Off、
	// ジェスチャーアクションのいずれかを変更した場合、呼ぶ必要がある。
	private void refreshSummaries() {

		{
			// リブログ先Blogの更新
			PreferenceScreen reblogPref = (PreferenceScreen) this.findPreference("reblog_to");
			// Each lookup is null-checked because onStart may have removed a row, for example the
			// gesture rows when App.isFireTv is set.
			if (reblogPref != null) {
				String a = PreferenceManager.getDefaultSharedPreferences(this).getString("ReblogToAccount", "");
				String b = PreferenceManager.getDefaultSharedPreferences(this).getString("ReblogToBlog", "");
				// Both keys must be non-empty to show "account / blog". The reblog dialog removes
				// both keys when the primary blog is chosen, so the summary falls back to the
				// primary blog label.
				if (a.length() > 0 && b.length() > 0) {
					reblogPref.setSummary(a + " / " + b);
				} else {
					reblogPref.setSummary(R.string.primary_blog);
				}
			}
		}

		{
			// 状態の更新
			String state = PreferenceManager.getDefaultSharedPreferences(this).getString("reblog_state", "published");
			PreferenceScreen stateItem = (PreferenceScreen) this.findPreference("reblog_state");
			if (stateItem != null) {
				// Maps the stored state string to a label. Any value other than "draft" or
				// "queue", including the default "published", shows the published label.
				stateItem.setSummary(state.equals("draft") ? R.string.state_draft : (state.equals("queue") ? R.string.state_queue
						: R.string.state_published));
			}
		}

		// Dropbox共有のOn/Offを更新する CheckBoxPreference
		CheckBoxPreference dropboxPref = (CheckBoxPreference) this.findPreference("save_dropbox");
		if (dropboxPref != null) {
			// The checkbox mirrors the live link status of the Dropbox service and not a stored
			// preference, because its change listener always returns false.
			dropboxPref.setChecked(dropbox.isLinked());
		}

		{
			// ダブルタップのアクションの更新
			int actions = PreferenceManager.getDefaultSharedPreferences(this).getInt("GestureActionID_0", 0);
			// Gesture 0 reads key GestureActionID_0. Its summary lists the labels of the bits set
			// in that mask.
			PreferenceScreen dtapPref = (PreferenceScreen) this.findPreference("gesture_double_tap");
			if (dtapPref != null) {
				dtapPref.setSummary(describeActions(actions));
			}
		}
		{
			// ダブルプレスのアクションの更新
			int actions = PreferenceManager.getDefaultSharedPreferences(this).getInt("GestureActionID_1", 0);
			PreferenceScreen dpressPref = (PreferenceScreen) this.findPreference("gesture_double_press");
			if (dpressPref != null) {
				dpressPref.setSummary(describeActions(actions));
			}
		}
		{
			// 長押しのアクションの更新
			int actions = PreferenceManager.getDefaultSharedPreferences(this).getInt("GestureActionID_2", 0);
			PreferenceScreen lpressPref = (PreferenceScreen) this.findPreference("gesture_longpress");
			if (lpressPref != null) {
				lpressPref.setSummary(describeActions(actions));
			}
		}

		{
			// バージョンの表示
			PackageManager pm = getPackageManager();
			try {
				// If the package lookup fails, the exception is swallowed and the version summary
				// keeps whatever the XML gave it.
				PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				String version = pi.versionName;

				PreferenceScreen verPref = (PreferenceScreen) this.findPreference("about_version");
				if (verPref != null) {
					verPref.setSummary(version);
				}
			} catch (Exception e) {
			}
		}
	}

	// ユーザーのユーザー名・パスワードから、
	// tumblrへの新しいログインをする。
	void login(String username, String password) {
		// This progress dialog is not cancelable and has no dismiss listener. Each completion path
		// below removes it explicitly with removeDialog.
		showDialog(ActivityNewAccountProgressDialogId);

		// Login runs in two steps. loginAsync gives credentials, then fetchUserInfo with those
		// credentials gives the user info needed to build an Account.
		TumblrApi.loginAsync(username, password, new TumblrApi.LoginCallback() {

			@Override
			public void onComplete(final Credentials credentials, Exception e) {
				// A null credentials value counts as failure whatever the exception argument
				// holds.
				if (credentials != null) {
					TumblrApi.fetchUserInfo(credentials, new TumblrApi.UserInfoCallback() {

						@Override
						public void onComplete(UserInfo info, Exception e) {
							// Removes the progress dialog before any outcome dialog is shown,
							// whether the result is success, duplicate or failure.
							SettingActivity.this.removeDialog(ActivityNewAccountProgressDialogId);
							if (info != null) {
								Account newAccount = new Account(info, credentials);
								// Adding an account that already exists is refused with the
								// duplicate dialog. Otherwise the new account is stored, made
								// current, and the list and summaries are rebuilt.
								if (!TumblrApi.accountExists(SettingActivity.this, newAccount)) {
									TumblrApi.addAccount(SettingActivity.this, newAccount);
									TumblrApi.setCurrentAccount(SettingActivity.this, newAccount);
									refreshAccounts();
									refreshSummaries();
								} else {
									showDialog(ActivityDupNewAccountDialogId);
								}
							} else {
								showDialog(ActivityNewAccountFailedDialogId);
							}
						}
					});
				} else {
					// The credential step failed, so the user info request is skipped and only the
					// failure dialog is shown.
					SettingActivity.this.removeDialog(ActivityNewAccountProgressDialogId);
					SettingActivity.this.showDialog(ActivityNewAccountFailedDialogId);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads the preference hierarchy before anything calls findPreference. onStart and
		// refreshSummaries depend on the keys defined in this XML.
		addPreferencesFromResource(R.xml.setting);

		// Must be set here, before onStart calls refreshSummaries, which calls dropbox.isLinked().
		dropbox = DropboxShareService.getInstance(this);
	}

	// 各ダイアログは、Activity.onCreateDialogから下記のように生成され、返される。
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		// Stays null for unknown IDs, such as a value from 13 to 19 or one above 53, and in that
		// case no dismiss listener is attached.
		AlertDialog dialog = null;

		// Covers account deletion IDs from refreshAccounts. The account list is read again here,
		// so it relies on the dialog being removed on dismiss to keep the index current.
		if (id <= 0) {
			// アカウント削除のダイアログ
			final ArrayList<Account> accounts = TumblrApi.getAccounts(this);
			final Account account = accounts.get(-id);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final SettingActivity activity = this;
			builder.setTitle(R.string.delete_);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// After removing the account, only the account list is rebuilt. The reblog
					// summary is not refreshed here.
					TumblrApi.removeAccount(activity, account);
					refreshAccounts();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			dialog = builder.create();
		} else {
			switch (id) {
			case ActivityReblogToDialogId: { // tumblrのリブログ先を選択する場合のダイアログ
				final ArrayList<Account> accounts = TumblrApi.getAccounts(this);
				// With no accounts there is nothing to choose, so only an informational dialog is
				// shown.
				if (accounts.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.no_account);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog = builder.create();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.reblog_to);
					builder.setCancelable(true);

					// Defaults to index 0, the primary blog entry. It only moves when the stored
					// account and blog pair matches a listed blog.
					int checkItem = 0;
					String a = PreferenceManager.getDefaultSharedPreferences(this).getString("ReblogToAccount", "");
					String b = PreferenceManager.getDefaultSharedPreferences(this).getString("ReblogToBlog", "");

					final ArrayList<Bundle> entries = new ArrayList<Bundle>();
					// 最初の項目はプライマリーBlog
					entries.add(new Bundle());
					// Entries are listed as every blog of every account, in account order. Each
					// bundle carries the account name and blog name that the click handler writes
					// back.
					for (final Account a2 : accounts) {
						ArrayList<Blog> blogs = a2.getBlogs(this);
						for (final Blog b2 : blogs) {
							Bundle e = new Bundle();
							e.putString("Account", a2.name);
							e.putString("Blog", b2.name);
							entries.add(e);

							// The last match wins. For example, entries [primary, A/x, A/y] with
							// stored A and y give checkItem 2.
							if (a.equals(a2.name) && b.equals(b2.name)) {
								checkItem = entries.size() - 1;
							}
						}
					}

					// The empty bundle at index 0 has no "Account" string, which is how both the
					// label and the click handler recognise the primary blog.
					CharSequence[] items = new CharSequence[entries.size()];
					for (int i = 0; i < entries.size(); i++) {
						Bundle e = entries.get(i);
						if (e.getString("Account") != null) {
							items[i] = e.getString("Account") + " / " + e.getString("Blog");
						} else {
							items[i] = getString(R.string.primary_blog);
						}
					}

					final SettingActivity activity = this;

					builder.setSingleChoiceItems(items, checkItem, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Range check on which, so out-of-range indexes are ignored and leave
							// the stored settings unchanged.
							if (which >= 0 && which < entries.size()) {
								Bundle e = entries.get(which);
								Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
								if (e.getString("Account") != null) {
									editor.putString("ReblogToAccount", e.getString("Account"));
									editor.putString("ReblogToBlog", e.getString("Blog"));
								} else {
									// Choosing the primary blog deletes both keys instead of
									// storing empty strings. refreshSummaries treats a missing key
									// as empty.
									editor.remove("ReblogToAccount");
									editor.remove("ReblogToBlog");
								}
								editor.commit();
								refreshSummaries();
								// Dismissing triggers the shared dismiss listener, which removes
								// this dialog so the next showing reflects the new choice.
								dismissDialog(ActivityReblogToDialogId);
							}
						}
					});

					dialog = builder.create();
				}
			}
				break;
			case ClearCacheDialogId: { // キャッシュクリアを確認するダイアログ
				// The Handler is created on the thread running onCreateDialog, which is the main
				// thread for Activity callbacks. The worker thread uses it to post the dismissal
				// back there.
				final Handler handler = new Handler();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.clear_cache_);
				builder.setCancelable(true);
				final SettingActivity activity = this;
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						dialog.dismiss();
						// Shows the non-cancelable spinner before the worker starts, so the user
						// cannot leave it while the cache is cleared.
						showDialog(ActivityClearingDialogId);
						(new Thread(new Runnable() {

							@Override
							public void run() {
								TumblrApi.clearCache(activity);
								// Dismissing from the main thread also triggers removeDialog
								// through the shared dismiss listener.
								handler.post(new Runnable() {
									public void run() {
										SettingActivity.this.dismissDialog(ActivityClearingDialogId);
									}
								});
							}
						})).start();
					}
				});

				dialog = builder.create();
			}
				break;
			case ActivityClearingDialogId: { // キャッシュクリアのProgressBar
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.deleting_));
				// Not cancelable, so the spinner goes away only through the dismissal posted when
				// clearCache returns.
				progressDialog.setCancelable(false);
			}
				break;
			case ActivityStateDialogId: { // リブログ時の状態を選択するダイアログ。
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.state);
				builder.setCancelable(true);

				String state = PreferenceManager.getDefaultSharedPreferences(this).getString("reblog_state", "published");
				// The item order (published, draft, queue) sets these indexes. Any other stored
				// value checks "published".
				int checkItem = 0;
				if (state.equals("draft")) {
					checkItem = 1;
				} else if (state.equals("queue")) {
					checkItem = 2;
				}

				final SettingActivity activity = this;
				CharSequence[] items = { getString(R.string.state_published), getString(R.string.state_draft),
						getString(R.string.state_queue) };
				builder.setSingleChoiceItems(items, checkItem, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the items array, so 0 is published, 1 is draft and 2 is
						// queue.
						String states = "published";
						switch (which) {
						case 1:
							states = "draft";
							break;
						case 2:
							states = "queue";
							break;
						case 3:
							states = "private";
							break;
						default:
							states = "published";
							break;
						}
						// commit() writes the preference before refreshSummaries reads it back for
						// the summary.
						Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						editor.putString("reblog_state", states);
						editor.commit();
						refreshSummaries();
						dismissDialog(ActivityStateDialogId);
					}
				});

				dialog = builder.create();
			}
				break;
			case ActivityOssLicenseDialogId: {
				// ライブラリなどのライセンス
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				android.widget.ScrollView s = new android.widget.ScrollView(this);
				TextView t = new TextView(this);
				t.setTextColor(Color.WHITE);
				// A null result from readLicenseText leaves the view empty.
				t.setText(readLicenseText());
				s.addView(t);

				builder.setView(s);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				dialog = builder.create();
			}
				break;
			// The login progress, failure, duplicate and add-account dialogs return early and skip
			// the dismiss listener. The Activity therefore keeps and reuses them, unless they are
			// removed explicitly as login does for the progress dialog.
			case ActivityNewAccountProgressDialogId: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.login_));
				progressDialog.setCancelable(false);

				return progressDialog;
			}
			case ActivityNewAccountFailedDialogId: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.login_failed);
				builder.setPositiveButton(R.string.ok, null);
				return builder.create();
			}
			case ActivityDupNewAccountDialogId: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.login_duplicated);
				builder.setPositiveButton(R.string.ok, null);
				return builder.create();
			}
			case AddNewAccountDialogId: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View v = factory.inflate(R.layout.login_dialog, null);

				builder.setView(v);
				SettingActivity activity = this;
				builder.setMessage(R.string.login).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String username = ((TextView) v.findViewById(R.id.usernameField)).getText().toString();
						String password = ((TextView) v.findViewById(R.id.passwordField)).getText().toString();

						// getText().toString() does not return null for these fields, so this
						// check lets empty strings through to login.
						if (username != null && password != null) {
							activity.login(username, password);
						}
					}
				});

				// Touching outside does not close the dialog, so the entered credentials are not
				// lost by a stray tap.
				final Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);

				// Outside App.isFireTv, the soft keyboard is requested for the username field once
				// the dialog is shown. Any failure there is ignored.
				if (!App.isFireTv) {
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							try {
								InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								manager.showSoftInput(v.findViewById(R.id.usernameField), 0);
							} catch (Exception e) {
								// IGNORE
							}
						}
					});
				}

				return alertDialog;
			}
			default:
				// Decodes gesture dialog IDs 10 to 19. For example, 12 gives gesture 2, the long
				// press title and key GestureActionID_2.
				if (id / 10 == 1) {
					// ジェスチャーのアクションを選択するダイアログ。
					// IDの一の位がジェスチャーの番号。
					final int gesture = id % 10;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					switch (gesture) {
					case 0:
						builder.setTitle(R.string.double_tap);
						break;
					case 1:
						builder.setTitle(R.string.double_press);
						break;
					case 2:
						builder.setTitle(R.string.longpress);
						break;
					default:
						break;
					}
					builder.setCancelable(true);

					// The current mask sets the initial check state. Bit i checks item i, and the
					// items follow the action ID order.
					int actions = PreferenceManager.getDefaultSharedPreferences(this).getInt("GestureActionID_" + gesture, 0);
					CharSequence[] items = { getActionLabel(ACTION_ID_REBLOG), getActionLabel(ACTION_ID_LIKE),
							getActionLabel(ACTION_ID_SAVE) };
					boolean[] checkedItems = new boolean[3];
					for (int i = 0; i < 3; i++) {
						checkedItems[i] = (actions & (1 << i)) != 0;
					}

					final SettingActivity activity = this;
					builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Reads the stored mask again on every click instead of using the copy
							// captured at creation, so several toggles in one session build on
							// each other.
							int current = PreferenceManager.getDefaultSharedPreferences(activity).getInt(
									"GestureActionID_" + gesture, 0);
							// Sets or clears only the clicked bit. For example, a mask of 5 with
							// like (which 1) checked becomes 7, and with reblog (which 0)
							// unchecked becomes 4.
							int updated = isChecked ? current | (1 << which) : current & ~(1 << which);
							Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
							editor.putInt("GestureActionID_" + gesture, updated);
							editor.commit();
							refreshSummaries();
						}
					});

					dialog = builder.create();
				}
				break;
			}
		}

		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing on dismiss forces a fresh build on the next showDialog, so
					// preferences and account indexes are read again instead of reused from a
					// cached dialog.
					removeDialog(id);
				}
			});
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// The add-account dialog is cached, so its fields are cleared before each showing to avoid
		// showing the previous username and password.
		if (id == AddNewAccountDialogId) {
			try {
				((TextView) d.findViewById(R.id.usernameField)).setText(null);
				((TextView) d.findViewById(R.id.passwordField)).setText(null);
			} catch (Exception e) {
				// IGNORE
			}
		}
		super.onPrepareDialog(id, d);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is set when linking starts from the checkbox, and the user comes back here
		// afterwards. completeLink runs once and the flag is then cleared.
		if (dropboxLinkPending) {
			dropbox.completeLink();
			refreshSummaries();
			dropboxLinkPending = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the account rows are rebuilt after returning from another
		// activity.
		refreshAccounts();

		// FireTVの場合、一部の項目を削除する。
		if (App.isFireTv) {
			// Under App.isFireTv, some display rows and the whole gesture group are removed. The
			// gesture lookups below then find nothing and skip their setup.
			Preference p = findPreference("ShowPostInfo");
			if (p != null) {
				PreferenceCategory category = (PreferenceCategory) findPreference("display");
				if (category != null) {
					category.removePreference(p);
				}
			}

			p = findPreference("fit_gif");
			if (p != null) {
				PreferenceCategory category = (PreferenceCategory) findPreference("display");
				if (category != null) {
					category.removePreference(p);
				}
			}

			p = findPreference("gesture");
			if (p != null) {
				PreferenceScreen s = (PreferenceScreen) findPreference("root");
				if (s != null) {
					s.removePreference(p);
				}
			}
		}

		{
			PreferenceScreen reblogPref = (PreferenceScreen) this.findPreference("reblog_to");
			if (reblogPref != null) {
				reblogPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingActivity.this.showDialog(ActivityReblogToDialogId);
						return false;
					}
				});
			}
		}

		{
			PreferenceScreen stateItem = (PreferenceScreen) this.findPreference("reblog_state");
			if (stateItem != null) {
				stateItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingActivity.this.showDialog(ActivityStateDialogId);
						return false;
					}
				});
			}
		}

		// The checkbox toggles the Dropbox link and does not store a boolean.
		CheckBoxPreference dropboxPref = (CheckBoxPreference) this.findPreference("save_dropbox");
		if (dropboxPref != null) {
			final SettingActivity activity = this;
			dropboxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Linked means unlink now. Otherwise linking starts with this activity, and
					// the flag lets onResume finish it.
					if (dropbox.isLinked()) {
						dropbox.unlink();
					} else {
						dropboxLinkPending = true;
						dropbox.startLink(activity);
					}
					refreshSummaries();
					// Returning false rejects the framework's checkbox change. The checked state
					// comes only from refreshSummaries, which reads dropbox.isLinked().
					return false;
				}
			});
		}

		{
			// ダブルタップのアクションの更新
			PreferenceScreen dtapPref = (PreferenceScreen) this.findPreference("gesture_double_tap");
			if (dtapPref != null) {
				dtapPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingActivity.this.showDialog(ActivityGestureDoubleTapDialogId);
						return false;
					}
				});
			}
		}
		{
			// ダブルプレスの項目は常に削除する。
			PreferenceScreen dpressPref = (PreferenceScreen) this.findPreference("gesture_double_press");
			if (dpressPref != null) {
				PreferenceCategory category = (PreferenceCategory) findPreference("gesture");
				// Assumes the "gesture" category exists whenever the double-press row is found.
				// Its dialog, ID 11, is therefore never opened from this screen.
				category.removePreference(dpressPref);
			}
		}
		{
			// 長押しのアクションの更新
			PreferenceScreen lpressPref = (PreferenceScreen) this.findPreference("gesture_longpress");
			if (lpressPref != null) {
				lpressPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingActivity.this.showDialog(ActivityGestureLongPressDialogId);
						return false;
					}
				});
			}
		}
		{

			PreferenceScreen clearCache = (PreferenceScreen) this.findPreference("other_clear_cache");
			if (clearCache != null) {
				clearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingActivity.this.showDialog(ClearCacheDialogId);
						return false;
					}
				});
			}
		}
		{
			// サポートへのリンク。
			PreferenceScreen supportScreen = (PreferenceScreen) this.findPreference("about_support");
			if (supportScreen != null) {
				supportScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						WebViewActivity.start(SettingActivity.this, getString(R.string.about_support_url));
						return false;
					}
				});
			}
		}
		{
			// 開発元のWebページへのリンク。
			PreferenceScreen melberiaScreen = (PreferenceScreen) this.findPreference("about_melberia");
			if (melberiaScreen != null) {
				melberiaScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						WebViewActivity.start(SettingActivity.this, getString(R.string.melberia_url));
						return false;
					}
				});
			}
		}
		{
			// Radar Widgetへのリンク
			PreferenceScreen radarWidgetScreen = (PreferenceScreen) this.findPreference("other_radar_widget");
			if (radarWidgetScreen != null) {
				radarWidgetScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						WebViewActivity.start(SettingActivity.this, getString(R.string.other_radar_widget_url));
						return false;
					}
				});
			}
		}
		{
			// ライセンス表示へのリンク
			PreferenceScreen licenseScreen = (PreferenceScreen) this.findPreference("license");
			if (licenseScreen != null) {
				licenseScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent licenseIntent = new Intent(SettingActivity.this, OssLicensesMenuActivity.class);
						licenseIntent.putExtra("title", getString(R.string.license));
						SettingActivity.this.startActivity(licenseIntent);
						return false;
					}
				});
			}
		}
		{
			// プライバシーポリシーWebページへのリンク
			PreferenceScreen privacyPolicyScreen = (PreferenceScreen) this.findPreference("privacy_policy");
			if (privacyPolicyScreen != null) {
				privacyPolicyScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						WebViewActivity.start(SettingActivity.this, "http://developer.example/" + "privacy_policy");
						return false;
					}
				});
			}
		}

		// Runs last, after rows may have been removed and listeners set, so summaries are only set
		// on the rows that remain.
		refreshSummaries();
	}
}
