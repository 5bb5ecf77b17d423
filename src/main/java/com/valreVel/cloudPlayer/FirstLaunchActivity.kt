/*
 * Runs the first-launch flow: a horizontally paged screen with a Google sign-in page and a
 * cloud-storage page, each with a ScrollingBackground driven by its page's vertical scroll. Button
 * clicks start Google, Dropbox or OneDrive sign-in, or skip ahead. Google and OneDrive results
 * come back through onActivityResult, while Dropbox is checked in onResume, flagged by
 * dropboxLoginPending. Those results and onPurchasesProcessed decide whether to stay, move to the
 * cloud page via startCloudBackgrounds, or leave through openNextScreen. openNextScreen stores the
 * flag that makes isFirstLaunch return false.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.valreVel.cloudPlayerPro.R
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.OneDriveClient
import com.valreVel.widget.DTHorizontalScrollView
import com.valreVel.widget.DTScrollView
import com.dropbox.core.android.Auth
import com.google.firebase.auth.FirebaseAuth

import unnamed.PremiumUtils.hasAnySubscription
import unnamed.PremiumUtils.hasTwistPass
import unnamed.PremiumUtils.isAdRegion
import unnamed.PremiumUtils.twistPassSkus
import unnamed.ScrollingBackground
import unnamed.SettingsStore

class FirstLaunchActivity : BaseActivity() {

    /**
     * Touches are swallowed in onCreate, so the page changes only through scrollToNext in
     * startCloudBackgrounds.
     */
    private lateinit var scrollView: DTHorizontalScrollView
    /**
     * Either background may stay uninitialised if onCreate hits an OutOfMemoryError, which is why
     * startCloudBackgrounds checks isInitialized.
     */
    private lateinit var googleBackground: ScrollingBackground
    private lateinit var cloudBackground: ScrollingBackground
    /**
     * Raised before Dropbox auth leaves the app; onResume clears it, so the stored credential is
     * checked once per attempt.
     */
    private var dropboxLoginPending = false

    // Swallows all touches so the pages only move programmatically
    private fun consumeTouch(v: View, ev: MotionEvent) = true

    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.dropbox_login -> startDropboxLogin()
            R.id.onedrive_login -> startOneDriveLogin()
            // Both skip buttons leave the flow at once; the Google skip does not move to the cloud
            // page.
            R.id.google_skip, R.id.cloudstorage_skip -> openNextScreen()
            R.id.google_login -> startGoogleLogin()
        }
    }

    /**
     * Marks the first launch done before leaving. With showSubscribe true the target is
     * StoreActivity with the subscriptions extra set, otherwise HomeActivity; finish ends this
     * screen so Back does not return to it.
     */
    fun openNextScreen(showSubscribe: Boolean = false) {
        SettingsStore.putBoolean(applicationContext, firstLaunchDisplayedKey, true)
        val intent = Intent(applicationContext, if (showSubscribe) StoreActivity::class.java else HomeActivity::class.java)
        if (showSubscribe) {
            intent.putExtra(StoreActivity.showSubscriptionsExtraKey(), true)
        }
        startActivity(intent)
        finish()
    }

    fun startGoogleLogin() {
        val signIn = Intent(applicationContext, GoogleSignInActivity::class.java)
        // The "Trial" extra is added only outside ad regions; the result returns under
        // REQUEST_GOOGLE_LOGIN.
        if (!isAdRegion(applicationContext))
            signIn.putExtra("Trial", true)
        startActivityForResult(signIn, REQUEST_GOOGLE_LOGIN)
    }

    private fun startDropboxLogin() {
        try {
            // The flag is set before the call and reset if it throws, so onResume does not look
            // for a credential after a failed start.
            dropboxLoginPending = true
            val appKey = "YOUR_DROPBOX_APP_KEY"
            Auth.startOAuth2Authentication(this, appKey)
        } catch (e: Exception) {
            Log.e(TAG, "dropbox auth error", e)
            dropboxLoginPending = false
        }
    }

    fun startOneDriveLogin() {
        val options = MediaLibraryService.scanOptions()
        // The result arrives under REQUEST_ONEDRIVE_LOGIN.
        OneDriveClient.startAuth(this, options, REQUEST_ONEDRIVE_LOGIN)
    }

    fun startCloudBackgrounds() {
        // Stops the Google background and starts the cloud one before paging, skipping any
        // background that was never created.
        if (::cloudBackground.isInitialized) cloudBackground.start()
        if (::googleBackground.isInitialized) googleBackground.stop()
        scrollView.scrollToNext()
    }

    private fun scrollGoogleBackground(scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        // Only the vertical scroll is used, negated: scrollY 120 gives offset -120; the horizontal
        // values are ignored.
        googleBackground.setScrollOffset(-scrollY)
    }

    private fun scrollCloudBackground(scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        cloudBackground.setScrollOffset(-scrollY)
    }

    /**
     * Does nothing without a subscription. The Google page text changes and its skip hint is
     * hidden when the region is not an ad region, there is no Twist pass, or FirebaseAuth's currentUser is
     * null. Otherwise it goes straight on if a cloud is already linked, else to the cloud page.
     */
    override fun onPurchasesProcessed() {
        super.onPurchasesProcessed()
        if (!hasAnySubscription(applicationContext))
            return
        else if (!isAdRegion(applicationContext) || !hasTwistPass(applicationContext) || FirebaseAuth.getInstance().currentUser == null) {
            findViewById<TextView>(R.id.google_info)!!.setText(R.string.google_info_cloud)
            findViewById<TextView>(R.id.google_skip_info)!!.visibility = View.INVISIBLE
        }
        else if (SettingsUtils.isAnyCloudLinked(applicationContext))
            openNextScreen()
        else
            startCloudBackgrounds()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_GOOGLE_LOGIN -> {
                // In an ad region only codes 3 and 4 act. With a subscription, a linked cloud
                // opens the next screen and no linked cloud pages on. Without one, it buys
                // twistPassSkus[1] as "subs". Any other code leaves the user on the page.
                if (isAdRegion(applicationContext)) {
                    if (resultCode == 3
                        || resultCode == 4) {
                        if (hasAnySubscription(applicationContext)) {
                            if (SettingsUtils.isAnyCloudLinked(applicationContext))
                                openNextScreen()
                            else
                                startCloudBackgrounds()
                        } else
                            purchaseProduct(twistPassSkus[1], "subs")
                    }
                } else if (resultCode == 3 || hasAnySubscription(applicationContext)) {
                    // Outside an ad region, code 3 or any subscription takes the same linked-cloud
                    // branch, whatever the code.
                    if (SettingsUtils.isAnyCloudLinked(applicationContext))
                        openNextScreen()
                    else
                        startCloudBackgrounds()
                } else if (resultCode == 4)
                    // Code 4 without a subscription leaves, going to the store only when data
                    // carries "Upgrade" set to true.
                    openNextScreen(data != null && data.getBooleanExtra(
                            "Upgrade", false))
            }
            // Any other OneDrive result keeps the user on the cloud page.
            REQUEST_ONEDRIVE_LOGIN -> if (resultCode == Activity.RESULT_OK) {
                openNextScreen()
            }
            else -> Log.d(TAG, "unhandled requestCode=$requestCode")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.first_launch)

        scrollView = findViewById(R.id.scroll_view)!!
        scrollView.setOnTouchListener(::consumeTouch)

        try {
            // One try covers both backgrounds, so an OutOfMemoryError skips the rest and leaves
            // pages without backgrounds instead of crashing.
            googleBackground = ScrollingBackground(applicationContext, 0)
            val google = findViewById<DTScrollView>(R.id.google)!!
            google.setBackground(googleBackground)
            google.setOnScrollListener(::scrollGoogleBackground)
            // Only the Google background starts here; the cloud one starts when
            // startCloudBackgrounds pages over.
            googleBackground.start()

            cloudBackground = ScrollingBackground(applicationContext, 1)
            val cloud = findViewById<DTScrollView>(R.id.cloudstorage)!!
            cloud.setBackground(cloudBackground)
            cloud.setOnScrollListener(::scrollCloudBackground)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "out of memory loading cloud background", e)
        }

        for (id in intArrayOf(
                R.id.google_login, R.id.google_skip,
                R.id.dropbox_login, R.id.onedrive_login,
                R.id.cloudstorage_skip))
            findViewById<View>(id)!!.setOnClickListener(onClickListener)

        // With App.adsDisabled, the purchase checks run once right at creation.
        if (App.adsDisabled)
            onPurchasesProcessed()
    }

    override fun onResume() {
        super.onResume()
        if (dropboxLoginPending) {
            dropboxLoginPending = false

            val uid = Auth.getUid()
            val credential = Auth.getDbxCredential()
            // Needs both a non-empty uid and a credential. Otherwise the flag is already cleared
            // and the user stays here.
            if (!TextUtils.isEmpty(uid) && credential != null) {
                SettingsUtils.storeDropboxCredential(applicationContext, uid, credential)
                val library = MediaLibraryService.library
                // Starts a Dropbox library scan with the same options as OneDrive auth before
                // leaving.
                library.startWithSourceType(applicationContext, NGMediaStore.SourceType.Dropbox, MediaLibraryService.scanOptions())
                openNextScreen()
            }
        }
    }

    companion object {
        private val REQUEST_GOOGLE_LOGIN = 1024
        private val REQUEST_ONEDRIVE_LOGIN = 1025
        private val TAG = "FirstLaunchActivity"

        private val firstLaunchDisplayedKey
            get() = "FirstLaunchDisplayed"

        /**
         * Returns true until openNextScreen stores true; a missing key reads as false.
         */
        fun isFirstLaunch(context: Context) = !SettingsStore.getBoolean(context, firstLaunchDisplayedKey, false)
    }
}
