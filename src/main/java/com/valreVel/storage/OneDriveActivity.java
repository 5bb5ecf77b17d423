/*
 * Shows the Microsoft sign-in page in a WebView, loaded from the launching intent's data URI, and
 * checks each finished page for the native-client redirect. From that redirect it takes the code
 * query parameter and passes it to OneDriveClient.exchangeAuthCode. On success the returned intent
 * is stored as tokens, a OneDrive scan starts with the scanFlags extra from the launching intent,
 * and RESULT_OK is set. Each path after the redirect finishes the activity, while other pages
 * leave it open.
 */
package com.valreVel.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

import com.valreVel.cloudPlayer.BaseActivity;

/*
 OneDrive activity for handling oauth after the user logs in.
 */
public class OneDriveActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 0 when there is no intent or no scanFlags extra. It is copied into the final
        // scanFlags below because the anonymous callbacks can only capture effectively final
        // locals, and flags is reassigned.
        int flags = 0;
        Intent intent = getIntent();
        if (intent != null) {
            flags = intent.getIntExtra("scanFlags", 0);
        }

        WebView view = new WebView(this);
        setContentView(view);
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        final int scanFlags = flags;
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is a prefix match checked only once a page has finished loading, so the
                // redirect may carry any query string. Pages that do not match are ignored.
                if (url.startsWith("https://login.microsoftonline.com/common/oauth2/nativeclient")) {
                    // A redirect ending in "?code=abc" yields "abc". A missing or empty code ends
                    // the activity without exchanging anything.
                    String code = Uri.parse(url).getQueryParameter("code");
                    if (TextUtils.isEmpty(code)) {
                        Log.e("OneDriveActivity", "redirect uri is missing code parameter");
                        finish();
                    } else {
                        final Context applicationContext = getApplicationContext();
                        OneDriveClient.exchangeAuthCode(applicationContext, code, new OneDriveClient.TokenCallback() {
                            @Override
                            public void onSuccess(Intent intent) {
                                // Only when the tokens are stored does it scan, log and set
                                // RESULT_OK. Otherwise the caller receives the default
                                // RESULT_CANCELED.
                                if (SettingsUtils.storeOneDriveTokens(applicationContext, intent)) {
                                    MediaLibraryService.library.startWithSourceType(applicationContext, NGMediaStore.SourceType.OneDrive, scanFlags);

                                    Bundle params = new Bundle();
                                    params.putString("group_id", "OneDrive");
                                    App.logEventWithParams(applicationContext, "join_group", params);

                                    // tell the caller the auth was accepted
                                    setResult(RESULT_OK);
                                }
                                finish();
                            }

                            @Override
                            public void onError() {
                                Log.e("OneDriveActivity", "getToken failed");
                                // No result is set here, so the caller sees RESULT_CANCELED.
                                finish();
                            }
                        });
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // errors are ignored
            }
        });
        // The launching intent must carry the sign-in URL as its data. The scanFlags extra is
        // optional.
        view.loadUrl(getIntent().getData().toString());
    }
}
