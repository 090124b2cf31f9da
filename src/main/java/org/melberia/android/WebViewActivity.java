/*
 * Shows a web page: inside the app on Fire TV, and through an external viewer on other devices.
 * start picks the route. onCreate enables JavaScript, sends navigation through WebClient, and
 * loads the intent's URL only when it is http or https. Load failures and unsupported links open
 * an OK dialog through showDialog, and the id passed decides what OK does: Dialog.BUTTON_NEGATIVE
 * closes the activity, while Dialog.BUTTON_POSITIVE only dismisses the dialog. WebClient also
 * catches the Dropbox sign-in redirect, stores its token and closes the screen.
 */
package org.melberia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.melberia.android.tview.App;
import org.melberia.android.tview.R;
import org.melberia.android.tview.service.DropboxShareService;

public class WebViewActivity extends Activity {
    WebView webView;
    WebClient webClient = new WebClient();

    private void showLoadError(final int id) {
        showMessageDialog(id, getString(R.string.load_failed));
    }

    private void showMessageDialog(final int id, final String title) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        showDialog(id, bundle);
    }

    /**
     * Only onCreate reads the url extra; on other devices the URL goes to whatever activity
     * handles ACTION_VIEW.
     */
    public static void start(Context context, String url) {
        Intent intent ;
        if (App.isFireTv) {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
        }else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        getActionBar().hide();

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);

        // Only the first creation loads the intent's URL; a recreated activity does not load it
        // again.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    showLoadError(Dialog.BUTTON_NEGATIVE);
                } else {
                    webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        // Only negative ids build a dialog, and both Dialog button constants are negative; any
        // other id yields null.
        if (id < 0) {
            final String title = args.getString("Title");
            final String message = args.getString("Message");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title != null) builder.setTitle(title);
            if (message != null) builder.setMessage(message);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An unsupported start URL makes OK finish the activity, since there is
                    // nothing else to show; errors while browsing keep the page open.
                    switch (id) {
                        case Dialog.BUTTON_NEGATIVE: {
                            WebViewActivity.this.finish();
                            break;
                        }
                    }
                }
            });

            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    // Removing the dialog on dismiss makes the next showDialog with this id call
                    // onCreateDialog again, so the new title in the bundle is used instead of a
                    // cached dialog.
                    removeDialog(id);
                }
            });
            return dialog;
        }
        return null;
    }

    class WebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showLoadError(Dialog.BUTTON_POSITIVE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // OAuth redirect back into the app
            if (scheme.equals("db-YOUR_DROPBOX_APP_KEY")) {
                String tokenSecret = uri.getQueryParameter("oauth_token_secret");
                String state = uri.getQueryParameter("state");
                DropboxShareService dropbox = DropboxShareService.getInstance(WebViewActivity.this);
                // The token is kept only when a secret is present and DropboxShareService accepts
                // the state; otherwise the redirect falls through to the default handling.
                if (!TextUtils.isEmpty(tokenSecret) && dropbox.isOauthState(state)) {
                    dropbox.saveAccessToken(tokenSecret);
                    WebViewActivity.this.finish();
                    return true;
                }
            }else if (!scheme.equals("http") && !scheme.equals("https")) {
                showLoadError(Dialog.BUTTON_POSITIVE);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
