/*
 * Starts Dropbox OAuth sign-in with PKCE when the activity is created. When the user comes back,
 * it reads the result, saves the credential, starts a Dropbox library scan and logs a join_group
 * event, then closes. The paused flag links the two steps: onPause sets it as the auth flow takes
 * over, so onResume reads the result only on the return and not on the first resume after
 * onCreate. A static helper posts a notification that reopens this activity to sign in again.
 */
package com.valreVel.storage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.valreVel.cloudPlayer.BaseActivity;

import unnamed.CloudHosts;

public class DropboxActivity extends BaseActivity {
	/**
	 * Cleared again in onResume once the auth result has been handled, so only a pause followed by
	 * a resume is treated as a return from the flow.
	 */
	public boolean paused = false;

	/**
	 * Uses a fixed notification id, so repeated calls replace the one notification instead of
	 * stacking. Tapping it launches this activity, whose onCreate starts sign-in again.
	 */
	public static void showAuthExpiredNotification(Context context) {
		String title = context.getString(R.string.auth_expired, context.getString(R.string.dropbox));
		String text = context.getString(R.string.tap_to_reauth);

		Intent activity = new Intent(context, DropboxActivity.class);
		PendingIntent dropboxAuthIntent = PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_IMMUTABLE);
		NotificationManagerCompat.from(context).notify(67556999,
				new NotificationCompat.Builder(context, "general")
						.setSmallIcon(R.drawable.ic_stat_error_outline)
						.setContentTitle(title)
						.setContentText(text)
						.setContentIntent(dropboxAuthIntent)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setOngoing(true)
						.setAutoCancel(true)
						.setShowWhen(false)
						.setLocalOnly(true)
						.build());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If starting the flow throws, the error is logged and the activity finishes without
		// waiting for a result.
		try {
			Auth.startOAuth2PKCE(this,
					"YOUR_DROPBOX_APP_KEY",
					DbxRequestConfig.newBuilder("CloudPlayer").withHttpRequestor(CloudHosts.dropboxRequestor(this)).build());
		} catch (Exception e) {
			Log.e("DropboxActivity", "dropbox auth error", e);
			finish();
		}
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// returning from the Dropbox auth flow
		if (paused) {
			paused = false;
			String tokenTypeString = Auth.getOAuth2Token();
			DbxCredential credential = Auth.getDbxCredential();
			// Both a non-empty token string and a credential are required. If either is missing,
			// as when sign-in does not complete, nothing is stored and the activity just closes.
			if (!TextUtils.isEmpty(tokenTypeString) && credential != null) {
				Context app = getApplicationContext();
				SettingsUtils.storeDropboxCredential(app, Auth.getUid(), credential);
				// The scan uses flags 0, while the OneDrive path passes the flags from its
				// launching intent.
				MediaLibraryService.library.startWithSourceType(app, NGMediaStore.SourceType.Dropbox, 0);

				Bundle params = new Bundle();
				params.putString("group_id", "Dropbox");
				App.logEventWithParams(app, "join_group", params);
			}

			// dismiss activity
			finish();
		}
	}
}
