/*
 * Base activity for the app's screens that combines theme and status-bar setup, toolbar tinting,
 * toasts and dialogs, Google Play Billing, consent forms and a small message-passing layer.
 * onCreate applies the preferred theme before inflating the layout and wiring the toolbar.
 * onPostCreate creates the billing client, and each billing call goes through runWhenBillingReady,
 * which runs the request at once or parks it in pendingBillingRequest until the connection setup
 * finishes. Purchase results from the purchase flow, the purchases-updated broadcast and
 * resume-time queries all end in processPurchases, which verifies, acknowledges and stores them.
 * Messages posted to the UI or worker handler carry a weak reference to the activity, and a shared
 * callback routes them back to handleUiMessage.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.sync.SyncService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FormatUtils;
import unnamed.InstallInfo;
import unnamed.Security;
import unnamed.AlertDialogFragment;
import unnamed.PremiumUtils;

/**
 * Subclasses customise behaviour by overriding getLayoutResId, getTitleResId, handleUiMessage and
 * the two billing hooks; the base class calls these at fixed points in its lifecycle and billing
 * flows.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";

	/**
	 * The two message codes handled by the base handleUiMessage; a subclass's own codes must
	 * differ from both, or the base switch handles them first.
	 */
	public static final int MESSAGE_UI_REFRESH = 0x23212F62;
	public static final int MESSAGE_UI_RECREATE = 0x184398DF;

	/**
	 * Shared by uiHandler and workerHandler. msg.obj is either a bare WeakReference
	 * (postFragmentRefresh) or a Pair of WeakReference and payload (enqueueMessage); the payload
	 * replaces obj, so handleUiMessage sees only the caller's object. The weak reference keeps a
	 * queued message from holding a finished activity in memory.
	 */
	public static Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			WeakReference<BaseActivity> ref;
			if (msg.obj instanceof Pair) {
				Pair refObj = (Pair) msg.obj;
				//noinspection unchecked
				ref = ((WeakReference) refObj.first);
				msg.obj = refObj.second;
			} else {
				//noinspection unchecked
				ref = ((WeakReference) msg.obj);
				msg.obj = null;
			}
			// When the activity has been collected, the message is logged and dropped rather than
			// delivered.
			BaseActivity s = ref.get();
			if (s != null) {
				// Exceptions are caught here so that one failing message does not take down the
				// main or worker looper.
				try {
					return s.handleUiMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "handleMessage error for what=" + msg.what, e);
				}
			} else {
				Log.e(TAG, "handleMessage what=" + msg.what + " ref is null");
			}
			return false;
		}
	};
	/**
	 * Static, so one background thread serves every BaseActivity instance in the process. Its
	 * messages still reach handleUiMessage, but that method then runs off the main thread.
	 */
	public static Handler workerHandler = new Handler(createWorkerLooper(), messageCallback);
	/**
	 * Set in onCreate; the system-UI flag helpers read it and cannot be used before then.
	 */
	public View rootView = null; // note, this is the Window decor view
	public View statusBarDummy = null;
	public AppBarLayout appBarLayout = null;

	public Toolbar toolbar = null;
	public CollapsingToolbarLayout collapsingToolbar = null;
	public boolean lockOrientation = false;
	public BillingClient billingClient = null;
	public boolean billingReceiverRegistered = false;
	/**
	 * Captures only the first theme passed to setTheme; getPreferredThemeId compares it with the
	 * app's base theme to decide whether user theme settings apply.
	 */
	public Integer baseThemeId = null;
	/**
	 * Updated on every setTheme call, so it always holds the theme currently in effect.
	 */
	public int currentThemeId = 0;
	/**
	 * Set by onPause and consumed by onResume, which re-queries purchases only when resuming after
	 * a pause rather than on the first resume.
	 */
	public boolean paused = false;
	/**
	 * Created on the thread that constructs the activity, so its messages are handled on the main
	 * thread.
	 */
	public Handler uiHandler = new Handler(messageCallback);
	/**
	 * Receives the outcome of launchBillingFlow. Code 0 is the billing library's OK and 1 its
	 * user-cancelled code. The in-progress flag is cleared only after processPurchases has run,
	 * because processPurchases reads it to decide whether to start sign-in.
	 */
	public final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			switch (billingResult.getResponseCode()) {
			case 0:
				processPurchases(purchases, true /*isNewPurchase*/);
				break;
			case 1:
				Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
				break;
			default:
				Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
			}
			purchaseInProgress = false;
		}
	};
	/**
	 * Set by launchBillingFlow; while true, shouldShowUpsell returns false and a new pass purchase
	 * may trigger sign-in.
	 */
	public boolean purchaseInProgress = false;

	/**
	 * A single slot: a second runWhenBillingReady call made before setup finishes replaces the
	 * first request.
	 */
	public Runnable pendingBillingRequest = null;

	public final BillingClientStateListener billingSetupListener = new BillingClientStateListener() {
		@Override
		public void onBillingServiceDisconnected() {
			// ignore
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			int resultCode = billingResult.getResponseCode();
			if (resultCode == 0) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pendingBillingRequest != null) {
							try {
								pendingBillingRequest.run();
							} catch (Exception e) {
								Log.e(TAG, "error executing billing request", e);
							} finally {
								pendingBillingRequest = null;
							}
						}
						BaseActivity.this.onBillingSetupFinished();
					}
				});
			} else {
				Log.e(TAG, "billing setup error " + resultCode);
			}
		}
	};

	/**
	 * When connected, ends the connection and drops the client, after which runWhenBillingReady
	 * only logs. When not ready, it parks itself in the pending slot so it runs once a connection
	 * setup completes.
	 */
	public final Runnable disconnectBilling = new Runnable() {
		@Override
		public void run() {
			if (billingClient != null) {
				if (billingClient.isReady()) {
					billingClient.endConnection();
					billingClient = null;
				} else {
					pendingBillingRequest = disconnectBilling;
				}
			}
		}
	};

	/**
	 * Sends a bare WeakReference (handled by the callback's else branch) and does not remove
	 * earlier refresh messages, so repeated calls each pop one back-stack entry.
	 */
	public void postFragmentRefresh() {
		Message msg = uiHandler.obtainMessage(MESSAGE_UI_REFRESH);
		msg.obj = new WeakReference<BaseActivity>(this);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Routed through enqueueMessage, which removes any queued recreate first, so rapid repeated
	 * calls collapse into a single recreate.
	 */
	public void postRecreate() {
		sendUiMessage(MESSAGE_UI_RECREATE);
	}

	/**
	 * Returns true for handled codes. Overrides should handle their own codes and defer to this
	 * method for the rest. It runs on the thread of whichever handler delivered the message.
	 */
	public boolean handleUiMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_UI_REFRESH:
			getSupportFragmentManager().popBackStack();
			break;
		case MESSAGE_UI_RECREATE:
			recreate();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Only this default layout gets the primary-dark status bar colour in onCreate.
	 */
	public int getLayoutResId() {
		return R.layout.activity_base;
	}

	/**
	 * Hook run on the main thread after each successful billing connection setup, after any
	 * pending request.
	 */
	public void onBillingSetupFinished() {
	}

	/**
	 * Hook called at the end of every processPurchases call that gets past the null and
	 * empty-update checks.
	 */
	public void onPurchasesProcessed() {
	}

	/**
	 * Positive button opens the system app-details page for this package, where the user can grant
	 * the permission.
	 */
	public static class AppSettingsDialog extends AlertDialogFragment {
		@Override
		public void onPositiveClicked() {
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity == null) return;
			// open settings to give permission
			Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			appSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(appSettingsIntent);
		}
	}

	/**
	 * The title is always the storage-permission string. With showSettings, the buttons become
	 * "open settings" and cancel; otherwise there is a single OK.
	 */
	public void showPermissionErrorDialog(boolean showSettings, int messageId) {
		AlertDialogFragment fragment;
		if (showSettings) {
			fragment = new AppSettingsDialog();
		} else {
			fragment = new AlertDialogFragment();
		}
		fragment.setTitleId(R.string.storage_permission).setMessageId(messageId);

		if (showSettings) {
			// replace ok button with open settings
			fragment.setPositiveTextId(R.string.open_settings).setNegativeTextId(R.string.cancel);
		} else {
			fragment.setPositiveTextId(R.string.ok);
		}
		fragment.show(getSupportFragmentManager(), "PermissionErrorDialog");
	}

	/**
	 * Queries in-app purchases first, then subscriptions, and processes both lists together as a
	 * non-new purchase set. It must only run through runWhenBillingReady, since it uses
	 * billingClient directly.
	 */
	public final Runnable queryPurchasesTask = new Runnable() {

		public final void handleSubsPurchases(
				List<Purchase> inappPurchases,
				BillingResult billingResult,
				List<Purchase> purchases
		) {
			if (billingResult.getResponseCode() == 0) {
				List<Purchase> allPurchases = new ArrayList<Purchase>();
				// Example: 1 in-app and 2 subscription purchases give one list of 3. That list is
				// stored in a single saveAllPurchases call, so stored state covers both product
				// types.
				allPurchases.addAll(inappPurchases);
				allPurchases.addAll(purchases);
				processPurchases(allPurchases, false /*isNewPurchase*/);
			} else {
				Log.e(TAG, "queryPurchases(SUBS) got an error response code: " + billingResult.getResponseCode());
			}
		}

		public final void handleInappPurchases(
				BillingResult billingResult,
				List<Purchase> purchases
		) {
			if (billingResult.getResponseCode() == 0) {
				QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
					.setProductType("subs")
					.build();
				billingClient.queryPurchasesAsync(params, (subsResult, subsPurchases) -> handleSubsPurchases(purchases, subsResult, subsPurchases));
			} else {
				Log.e(TAG, "queryPurchases(INAPP) got an error response code: " + billingResult.getResponseCode());
				// On an in-app error, the subscription query is skipped and only this result's
				// list is processed; a null list makes processPurchases return immediately.
				processPurchases(purchases, false /*isNewPurchase*/);
			}
		}

		@Override
		public void run() {
			QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
				.setProductType("inapp")
				.build();
			billingClient.queryPurchasesAsync(params, (result, list) -> handleInappPurchases(result, list));
		}
	};

	/**
	 * Registered in onResume only when the user has no subscription, and unregistered in onPause.
	 * Each matching broadcast re-runs the full purchase query.
	 */
	public final BroadcastReceiver purchaseUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if ("com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) {
				runWhenBillingReady(queryPurchasesTask);
			}
		}
	};

	public void showToast(String message) {
		showToastMessage(message, false);
	}

	public void showShortToast(int resId) {
		showToastResource(resId, false);
	}

	public void showLongToast(int resId) {
		showToastResource(resId, true);
	}

	/**
	 * The message is looked up from the resource and then follows the same path as a plain string
	 * toast.
	 */
	public final void showToastResource(int resId, boolean longDuration) {
		showToastMessage(getString(resId), longDuration);
	}

	/**
	 * Uses the application context; every toast from this class is shown centred on screen.
	 */
	public final void showToastMessage(String message, boolean longDuration) {
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showPluralToast(int stringId, int pluralId, int quantity) {
		showPluralToastWithDuration(stringId, pluralId, quantity, false);
	}

	/**
	 * getQuantityString picks the plural form by quantity and String.format fills in the count.
	 * For example, with a form of "%d songs" and quantity 3, this gives "3 songs", which becomes
	 * the first format argument of stringId.
	 */
	public final void showPluralToastWithDuration(int stringId, int pluralId, int quantity, boolean longDuration) {
		String countStr = String.format(getResources().getQuantityString(pluralId, quantity), quantity);
		String message = getString(stringId, countStr);
		showToastMessage(message, longDuration);
	}

	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
		if (baseThemeId == null) {
			baseThemeId = resid;
		}
		currentThemeId = resid;
	}

	/**
	 * Resolves primaryAttr against the current theme, falls back to opaque black, and recycles the
	 * TypedArray even when the lookup throws.
	 */
	public final int getThemeColor(int primaryAttr, int secondaryAttr) {
		Resources.Theme theme = getTheme();
		TypedArray a = theme.obtainStyledAttributes(new int[]{primaryAttr});
		try {
			return a.getColor(0, 0xFF000000 /*black*/);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Returns false when the theme does not set windowLightStatusBar.
	 */
	public boolean isLightStatusBar() {
		Resources.Theme theme = getTheme();
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.windowLightStatusBar});
		try {
			return a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Returns null when the base theme is not the app's main theme, when settings give no theme,
	 * or when the settings theme is already current. Example: with base and current both
	 * Theme_CloudPlayer and settings returning a dark theme id, that id is returned; onCreate
	 * applies it, and onResume recreates.
	 */
	public final Integer getPreferredThemeId(Context context) {
		if (baseThemeId != R.style.Theme_CloudPlayer) {
			return null; // don't overwrite actual theme
		}
		Integer themeId = SettingsUtils.getThemeResId(context);
		boolean needsTheme = themeId != null && currentThemeId != themeId;
		return needsTheme ? themeId : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Context context = getApplicationContext();
		Integer themeId = getPreferredThemeId(context);
		if (themeId != null) {
			setTheme(themeId);
		}

		super.onCreate(savedInstanceState);

		Window window = getWindow();
		rootView = window.getDecorView();

		int layoutResId = getLayoutResId();
		if (layoutResId == R.layout.activity_base) {
			setStatusBarColor2(getThemePrimaryDarkColor());
		}
		// Status-bar flags are applied to the decor view before the content is inflated, from the
		// theme now in effect.
		applyLightStatusBar();

		setContentView(layoutResId);

		statusBarDummy = findViewById(R.id.status_bar_dummy);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar_container);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		toolbar = (Toolbar) findViewById(R.id.appbar_toolbar);
		// The toolbar is optional. Elevation is set before setSupportActionBar, and the navigation
		// button finishes the activity via closeActivity.
		if (toolbar != null) {
			setAppBarElevation(getAppBarElevation());
			setSupportActionBar(toolbar);

			// hook up back button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeActivity();
				}
			});
		}
		String title;
		// A saved title wins over the resource title. onSaveInstanceState stores one only when the
		// back stack is not empty, so a fragment's title survives recreation.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("Title");
		} else {
			title = null;
		}
		if (title != null) {
			setTitle(title);
		} else {
			int resId = getTitleResId();
			if (resId != 0) {
				setTitle(resId);
			}
		}
	}

	/**
	 * Zero means onCreate sets no title from resources.
	 */
	public int getTitleResId() {
		return 0;
	}

	/**
	 * Chain: requestConsentInfoUpdate, then loadConsentForm on success, then handleConsentResult
	 * when the form is dismissed; failures at either step are only logged.
	 */
	public void requestConsentInfo(boolean showForm) {
		Context context = getApplicationContext();
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
		ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(context);
		consentInfo.requestConsentInfoUpdate(this, params,
				() -> loadConsentForm(consentInfo, context, showForm), error -> logConsentError(error));
	}

	public static void logConsentError(FormError error) {
		Log.e(TAG, String.format("%d: %s", error.getErrorCode(), error.getMessage()));
	}

	/**
	 * showForm true always opens the privacy options form; false shows the consent form only when
	 * the consent SDK reports it is required.
	 */
	public final void loadConsentForm(ConsentInformation consentInfo, Context context, boolean showForm) {
		ConsentForm.OnConsentFormDismissedListener listener = error -> handleConsentResult(consentInfo, context, error);
		if (showForm) {
			UserMessagingPlatform.showPrivacyOptionsForm(this, listener);
		} else {
			UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, listener);
		}
	}

	/**
	 * Status 3 is the consent SDK's "obtained" value. When the stored IAB TCF vendor consent
	 * string is missing or exactly "0", the in-app purchase flow for the default product is
	 * started.
	 */
	public final void handleConsentResult(ConsentInformation consentInfo, Context context, FormError error) {
		if (error != null) {
			Log.e(TAG, String.format("%d: %s", error.getErrorCode(), error.getMessage()));
			return;
		}
		if (consentInfo.getConsentStatus() == 3) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String vendorConsent = preferences.getString("IABTCF_VendorConsents", "0");
			if (vendorConsent.equals("0")) {
				purchaseInApp(PremiumUtils.defaultSku);
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Context context = getApplicationContext();
		try {
			billingClient = BillingClient.newBuilder(context)
				.setListener(purchasesListener)
				.enablePendingPurchases()
				.build();
			runWhenBillingReady(queryPurchasesTask);
		} catch (Exception e) {
			Log.e(TAG, "error creating billing client", e);
		}
	}

	/**
	 * Launched for a result with request code 111; the result is handled by whatever
	 * onActivityResult override handles that code.
	 */
	public void startSignIn() {
		Context context = getApplicationContext();
		Intent signInIntent = new Intent(context, GoogleSignInActivity.class);
		startActivityForResult(signInIntent, 111);
	}

	@Override
	public void onDestroy() {
		disconnectBilling.run();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (billingReceiverRegistered) {
			unregisterReceiver(purchaseUpdateReceiver);
			billingReceiverRegistered = false;
		}
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean doPause = paused;
		paused = false;

		Context context = getApplicationContext();
		// A pending theme change triggers a recreate and skips the rest, since the new instance
		// repeats these steps.
		Integer themeId = getPreferredThemeId(context);
		if (themeId != null) {
			// need to change themes...
			postRecreate();
			return;
		}
		boolean shouldLock = SettingsUtils.isPortraitLock(context);
		// setRequestedOrientation is called only when the portrait-lock setting has changed since
		// the last resume.
		if (shouldLock != lockOrientation) {
			lockOrientation = shouldLock;
			setRequestedOrientation(shouldLock ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Subscribers skip the broadcast receiver and the resume-time purchase re-query.
		if (billingClient != null && !PremiumUtils.hasAnySubscription(context)) {
			// listen for async purchase updates
			if (!billingReceiverRegistered) {
				ContextCompat.registerReceiver(this, purchaseUpdateReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"), ContextCompat.RECEIVER_EXPORTED);
				billingReceiverRegistered = true;
			}

			if (doPause) {
				// check for any updates since the last pause
				runWhenBillingReady(queryPurchasesTask);
			}
		}
	}

	/**
	 * Screens of the two listed types show upsell at once. Elsewhere it waits until more than 24
	 * hours (86400000 ms) after install. Example: installed 30 hours ago gives 108000000 ms, which
	 * is more than 86400000, so the result is true. An unknown install time (-1) also gives true.
	 */
	public boolean shouldShowUpsell(Context context) {
		if (PremiumUtils.hasAnySubscription(context) || purchaseInProgress) {
			return false;
		}
		if (this instanceof RadioActivity || this instanceof PodcastsActivity) {
			return true;
		}
		long installTime = InstallInfo.getInstallTime(context);
		return installTime == -1 || System.currentTimeMillis() - installTime > 86400000L;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!isBackStackEmpty()) {
			CharSequence title = getTitle();
			if (title != null) outState.putString("Title", title.toString());
		}
	}

	public boolean isBackStackEmpty() {
		return getSupportFragmentManager().getBackStackEntryCount() == 0;
	}

	public Fragment getMainFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/**
	 * Requires a toolbar. The size is read from the toolbar's own context, so a toolbar theme
	 * overlay applies, and the float dimension is truncated to int.
	 */
	public int getActionBarSize() {
		int actionBarSize = 0;
		int[] attrs = new int[] {R.attr.actionBarSize};
		TypedArray values = toolbar.getContext().obtainStyledAttributes(attrs);
		try {
			actionBarSize = (int) values.getDimension(0, 0);
		} finally {
			values.recycle();
		}

		return actionBarSize;
	}

	/**
	 * Read from the toolbar's themed context, so icons match the toolbar's theme rather than the
	 * activity's. Falls back to opaque black.
	 */
	public int getToolbarIconColor() {
		int[] attrs = new int[] {android.R.attr.colorControlNormal};
		TypedArray values = toolbar.getContext().obtainStyledAttributes(attrs);
		try {
			return values.getColor(0, 0xFF000000);
		} finally {
			values.recycle();
		}
	}

	/**
	 * Read as a pixel size from the design library dimension, then widened to float.
	 */
	public float getAppBarElevation() {
		Resources resources = getResources();
		return resources.getDimensionPixelSize(R.dimen.design_appbar_elevation);
	}

	/**
	 * The app bar container takes precedence over the toolbar, and the status bar dummy view is
	 * kept at the same elevation as the container.
	 */
	public void setAppBarElevation(float elevation) {
		if (appBarLayout != null) {
			if (statusBarDummy != null) {
				ViewCompat.setElevation(statusBarDummy, elevation);
			}
			ViewCompat.setElevation(appBarLayout, elevation);
		} else if (toolbar != null) {
			ViewCompat.setElevation(toolbar, elevation);
		}
	}

	public void setToolbarBackgroundColor(int color) {
		toolbar.setBackgroundColor(color);
	}

	public int getActionBarColor() {
		return getThemePrimaryColor();
	}

	public int getThemePrimaryColor() {
		return getThemeColor(android.R.attr.colorPrimary, R.attr.colorPrimary);
	}

	public int getThemePrimaryDarkColor() {
		return getThemeColor(android.R.attr.colorPrimaryDark, R.attr.colorPrimaryDark);
	}

	/**
	 * wrap plus mutate gives this drawable its own state, so tinting it does not recolour other
	 * users of the same resource.
	 */
	public Drawable tintDrawable(Drawable drawable) {
		// tint with the toolbar icon color
		int drawableColor = getToolbarIconColor();
		drawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTint(drawable, drawableColor);
		return drawable;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isFinishing()) {
			return false;
		}
		if (toolbar == null) {
			return false;
		}
		int color = getToolbarIconColor();
		toolbar.setTitleTextColor(color);
		if (collapsingToolbar != null) {
			collapsingToolbar.setExpandedTitleColor(color);
			collapsingToolbar.setCollapsedTitleTextColor(color);
		}

		try {
			// The collapse icon is only reachable through the toolbar's private field, so it is
			// read, tinted and written back by reflection; a missing field is logged and skipped.
			Field mCollapseIcon = toolbar.getClass().getDeclaredField("mCollapseIcon");
			mCollapseIcon.setAccessible(true);
			Drawable collapseIcon = (Drawable) mCollapseIcon.get(toolbar);
			if (collapseIcon != null) {
				collapseIcon = tintDrawable(collapseIcon);
				mCollapseIcon.set(toolbar, collapseIcon);
			}
		} catch (Exception e) {
			Log.e(TAG, "reflect error", e);
		}

		Drawable arrow = toolbar.getNavigationIcon();
		if (arrow != null) {
			arrow.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		}

		if (toolbar != null) {
			Toolbar group = toolbar;
			// Only the first ActionMenuView child is handled; its overflow button is reached
			// through the private presenter fields.
			for (int i = 0; i < group.getChildCount(); ++i) {
				View child = group.getChildAt(i);
				if (child instanceof ActionMenuView) {
					try {
						Field mPresenter = child.getClass().getDeclaredField("mPresenter");
						mPresenter.setAccessible(true);
						Object mPresenterInstance = mPresenter.get(child);
						Field mOverflowButton = mPresenterInstance.getClass().getDeclaredField("mOverflowButton");
						mOverflowButton.setAccessible(true);
						View overflowIcon = (View) mOverflowButton.get(mPresenterInstance);
						if (overflowIcon instanceof ImageView) {
							ImageView imageView = (ImageView) overflowIcon;
							Drawable drawable = imageView.getDrawable();
							if (drawable != null) {
								drawable = tintDrawable(drawable);
								imageView.setImageDrawable(drawable);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "reflect error", e);
					}
					break;
				}
			}
		}

		// Menu item icons are tinted each time the menu is prepared, so a theme change is picked
		// up on the next invalidation.
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem menuItem = menu.getItem(i);
			Drawable icon = menuItem.getIcon();
			if (icon != null) {
				icon = tintDrawable(icon);
				menuItem.setIcon(icon);
			}
		}

		return true;
	}

	public boolean isPickIntent() {
		Intent intent = getIntent();
		return intent != null && Intent.ACTION_PICK.equals(intent.getAction());
	}

	/**
	 * True only for a pick intent that also asks for local-only content.
	 */
	public boolean isLocalPickIntent() {
		Intent intent = getIntent();
		return intent != null
			&& Intent.ACTION_PICK.equals(intent.getAction())
			&& intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (title != null) {
			title = FormatUtils.formatTitle(this, title);
		}
		super.setTitle(title);
	}

	/**
	 * Writes back only when the flags change. Example: adding the light-status-bar flag once sets
	 * it, and a second call finds newFlags equal to uiFlags and writes nothing.
	 */
	public void addSystemUiFlags(int flags) {
		int uiFlags = rootView.getSystemUiVisibility();
		int newFlags = uiFlags | flags;
		if (newFlags != uiFlags) {
			rootView.setSystemUiVisibility(newFlags);
		}
	}

	/**
	 * Same as addSystemUiFlags, but clears the given bits; it writes only when at least one of
	 * them was set.
	 */
	public void clearSystemUiFlags(int flags) {
		int uiFlags = rootView.getSystemUiVisibility();
		int newFlags = uiFlags & ~flags;
		if (newFlags != uiFlags) {
			rootView.setSystemUiVisibility(newFlags);
		}
	}

	public int getSystemUiFlags() {
		return rootView.getSystemUiVisibility();
	}

	/**
	 * Makes the light-status-bar flag match the current theme's windowLightStatusBar value, either
	 * way.
	 */
	public void applyLightStatusBar() {
		if (isLightStatusBar()) {
			setLightStatusBarFlag();
		} else {
			clearLightStatusBar();
		}
	}

	public int getStatusBarColor2() {
		return getWindow().getStatusBarColor();
	}
	public void setStatusBarColor2(int color) {
		getWindow().setStatusBarColor(color);
	}

	public boolean isLightStatusBarSet() {
		return (getSystemUiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
	}

	public void setLightStatusBarFlag() {
		addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	public void clearLightStatusBar() {
		clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	public void closeActivity() {
		finish();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Chooses the dark or light destructive alert dialog theme from the user's dark-theme setting.
	 */
	public int getAlertDialogThemeResId() {
		boolean darkTheme = SettingsUtils.isDarkTheme(getApplicationContext());
		return darkTheme ?
			R.style.Theme_CloudPlayer_Dark_AlertDialog_Destructive :
			R.style.Theme_CloudPlayer_AlertDialog_Destructive;
	}

	/**
	 * Defers the query until the client is connected. Every id in productIds is queried with the
	 * same product type.
	 */
	public void queryProductDetailsAsync(String skuType, List<String> productIds, ProductDetailsResponseListener listener) {
		runWhenBillingReady(() -> queryProductDetails(productIds, skuType, listener));
	}

	public final void queryProductDetails(List<String> productIds, String skuType, ProductDetailsResponseListener listener) {

		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();

		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		for (String productId : productIds) {
			QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(skuType);
			productList.add(product.build());
		}
		params.setProductList(productList);

		billingClient.queryProductDetailsAsync(params.build(), listener);
	}

	/**
	 * Only the first returned product is bought. A non-OK result or an empty list ends the
	 * purchase chain without any message.
	 */
	public final void onProductDetailsLoaded(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		if (billingResult.getResponseCode() == 0) {
			if (!productDetailsList.isEmpty()) {
				startPurchaseFlow(productDetailsList.get(0));
			}
		}
	}

	/**
	 * Waits for a ready client before showing the purchase screen.
	 */
	public void startPurchaseFlow(final ProductDetails productDetails) {
		runWhenBillingReady(() -> launchBillingFlow(productDetails));
	}

	/**
	 * Marks a purchase as in progress before launching. For subscriptions, the first offer token
	 * is attached when one exists. The outcome arrives later in purchasesListener.
	 */
	public final void launchBillingFlow(ProductDetails productDetails) {
		purchaseInProgress = true;
		BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
			.setProductDetails(productDetails);

		if ("subs".equals(productDetails.getProductType())) {
			List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
			if (offers != null && !offers.isEmpty()) {
				productParams.setOfferToken(offers.get(0).getOfferToken());
			}
		}

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(Collections.singletonList(productParams.build()))
			.build();
		BillingResult responseCode = billingClient.launchBillingFlow(BaseActivity.this, flowParams);
		if (responseCode.getResponseCode() != 0) {
			Log.e(TAG, "billing flow error " + responseCode.getResponseCode());
		}
	}

	/**
	 * Checks the purchase JSON and signature against PremiumUtils.activePublicKey; any exception
	 * counts as unverified.
	 */
	public static boolean isPurchaseVerified(Purchase purchase) {
		try {
			return Security.verifyPurchase(PremiumUtils.activePublicKey, purchase.getOriginalJson(), purchase.getSignature());
		} catch (Exception ignore) {
		}
		return false;
	}

	public final void acknowledgePurchase(AcknowledgePurchaseParams purchase) {
		// Acknowledgement runs asynchronously; a non-OK result is only logged.
		billingClient.acknowledgePurchase(purchase, BaseActivity::logAcknowledgeError);
	}

	public static void logAcknowledgeError(BillingResult result) {
		int resultCode = result.getResponseCode();
		if (resultCode != 0) {
			Log.e(TAG, "billing acknowledge error " + resultCode);
		}
	}

	/**
	 * Chain: queryProductDetailsAsync, then onProductDetailsLoaded, then startPurchaseFlow, then
	 * launchBillingFlow. Each billing step waits for a ready client.
	 */
	public void purchaseProduct(final String productId, final String skuType) {
		queryProductDetailsAsync(skuType, Collections.singletonList(productId), (result, productList) -> {
			onProductDetailsLoaded(result, productList);
		});
	}

	public void purchaseInApp(final String productId) {
		purchaseProduct(productId, "inapp");
	}

	/**
	 * Three cases: with no client, it logs and drops the request. With a ready client, it runs the
	 * request now and logs any exception. Otherwise, it stores the request in the single pending
	 * slot and starts a connection, whose setup listener runs it later.
	 */
	public final void runWhenBillingReady(Runnable request) {
		if (billingClient == null) {
			Log.e(TAG, "cannot execute billing request without client");
			return;
		}
		if (billingClient.isReady()) {
			try {
				request.run();
			} catch (Exception e) {
				Log.e(TAG, "error executing billing request", e);
			}
		} else {
			pendingBillingRequest = request;
			billingClient.startConnection(billingSetupListener);
		}
	}

	/**
	 * A null list is ignored. A new-purchase update with no purchases is ignored, but an empty
	 * query result still reaches saveAllPurchases.
	 */
	public final void processPurchases(final List<Purchase> purchases, boolean isNewPurchase) {
		if (purchases == null) {
			return;
		}
		// an empty purchase update has nothing to process; an empty query result is still saved
		if (isNewPurchase && purchases.size() == 0) {
			return;
		}
		List<String> allSkus = new ArrayList<>();
		List<Purchase> validPurchases = new ArrayList<>();
		for (Purchase purchase : purchases) {
			int purchaseState = purchase.getPurchaseState();
			// Only state 1 (the billing library's "purchased" state) counts; pending purchases are
			// skipped.
			if (purchaseState != 1) {
				continue;
			}
			if (!isPurchaseVerified(purchase)) {
				continue;
			}
			// Unacknowledged purchases are acknowledged asynchronously but are still counted and
			// saved in this pass.
			if (!purchase.isAcknowledged()) {
				final AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams
						.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				runWhenBillingReady(() -> acknowledgePurchase(acknowledgePurchaseParams));
			}
			allSkus.addAll(purchase.getProducts());
			validPurchases.add(purchase);
		}
		Context context = getApplicationContext();
		// Music-lover access is sampled before saving, so the code below can tell whether these
		// purchases newly granted it.
		boolean musicLover = PremiumUtils.hasMusicLoverAccess(context);
		// New purchases are saved and recorded one by one. Query results replace the stored set as
		// a whole.
		if (isNewPurchase) {
			for (Purchase purchase : validPurchases) {
				PremiumUtils.savePurchase(context, purchase);
				PremiumUtils.recordInAppPurchase(context, purchase);
			}
		} else {
			PremiumUtils.saveAllPurchases(context, validPurchases);
		}

		// These steps run only in the classic build: sync restarts if enabled, loudness
		// normalisation is switched on for a new purchase of that product, and artwork processing
		// runs when music-lover access was just gained.
		if (App.isClassicBuild) {
			if (SettingsUtils.isAirSyncEnabled(context)) {
				SyncService.startSyncService(context);
			}
			if (isNewPurchase && allSkus.contains("loudness_normalization")) {
				SettingsUtils.setLoudnessNorm(context, true);
			}
			if (!musicLover
				&& PremiumUtils.hasMusicLoverAccess(context)) {
				ArtworkService.Companion.processAlbumsAndArtists(context);
			}
		}

		// For a new purchase that includes the pass product, sign-in starts only if the purchase
		// began in this activity and no Firebase user is signed in; any other new purchase shows
		// the unlocked toast.
		if (isNewPurchase) {
			if (allSkus.contains(PremiumUtils.twistPassSku)) {
				if (purchaseInProgress && FirebaseAuth.getInstance().getCurrentUser() == null) {
					startSignIn();
				}
			} else {
				Toast toast = Toast.makeText(context, R.string.purchase_unlocked, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		onPurchasesProcessed();
	}

	/**
	 * start must come before getLooper, which waits until the new thread's looper exists. The
	 * thread is named after the class log tag.
	 */
	public static Looper createWorkerLooper() {
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		return thread.getLooper();
	}

	/**
	 * All post and send helpers below end in enqueueMessage; isBackground chooses the worker
	 * handler over the UI handler.
	 */
	public void postMessage(int action, Object msg, boolean isBackground /* or UI Thread */) {
		postMessageDelayed(action, msg, isBackground, 0);
	}

	public void postMessageDelayed(int action, Object msg, boolean isBackground, long delayMs) {
		enqueueMessage(action, msg, 0, isBackground, delayMs);
	}

	public void sendBackgroundMessage(int action) {
		enqueueMessage(action, null, 0, true, 0);
	}

	public void sendBackgroundMessageWithObject(int action, Object msg) {
		enqueueMessage(action, msg, 0, true, 0);
	}

	public void sendBackgroundMessageWithArg(int action, Object msg, int msgArg) {
		enqueueMessage(action, msg, msgArg, true, 0);
	}

	public void sendBackgroundMessageDelayed(int action, long delayMs) {
		enqueueMessage(action, null, 0, true, delayMs);
	}

	public void sendUiMessage(int action) {
		enqueueMessage(action, null, 0, false, 0);
	}

	public void sendUiMessageDelayed(int action, long delayMs) {
		enqueueMessage(action, null, 0, false, delayMs);
	}

	public void sendUiMessageWithObject(int action, Object msg) {
		enqueueMessage(action, msg, 0, false, 0);
	}

	public void sendUiMessageWithObjectDelayed(int action, Object msg, long delayMs) {
		enqueueMessage(action, msg, 0, false, delayMs);
	}

	public void sendUiMessageWithArg(int action, Object msg, int msgArg) {
		enqueueMessage(action, msg, msgArg, false, 0);
	}

	/**
	 * Any queued message with the same code on the chosen handler is removed first, whichever
	 * activity sent it; on the shared static worker handler, this crosses instances. The activity
	 * is wrapped in a Pair with the payload. A delay of zero or less sends at once.
	 */
	public void enqueueMessage(int action, Object msg, int msgArg, boolean isBackground, long delayMs) {
		Handler handler = isBackground ? workerHandler : uiHandler;
		handler.removeMessages(action);
		Message message = handler.obtainMessage(action);
		message.obj = new Pair<WeakReference<BaseActivity>, Object>(new WeakReference<BaseActivity>(this), msg);
		message.arg1 = msgArg;
		if (delayMs > 0) {
			handler.sendMessageDelayed(message, delayMs);
		} else {
			handler.sendMessage(message);
		}
	}
}
