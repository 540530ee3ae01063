/*
 * Runs the app's start screen: it shows the main menu, tracks whether a user is stored and logged
 * in, and starts background downloads when the device is online. Two triggers lead into syncData:
 * the connectivity receiver when the network comes up, and onSharedPreferenceChanged when the
 * saved user changes. A logged-in sync starts two callback chains, news then catalogs, and howto
 * then app update then dk items; a logged-out sync runs only the first chain. The chains share
 * pendingSync and failedSyncCount, and each chain hides its progress bars when it finishes.
 */
package de.raltelix.hsk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.Menu
import android.view.View

import com.google.firebase.auth.FirebaseAuth

import app.download.AppUpdateTask
import app.download.CatalogSyncTask
import app.download.DkItemSync
import app.download.HowtoUpdateTask
import app.download.NewsSync

import app.ui.BaseActivity
import app.ui.MainMenuClickListener
import app.ui.NetUtils

import de.raltelix.hsk.content.CatalogContent
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsContent
import de.raltelix.hsk.content.UserContent

import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
    CatalogSyncTask.SyncListener, NewsSync.NewsSyncListener,
    HowtoUpdateTask.HowtoUpdateListener, AppUpdateTask.AppUpdateListener,
    DkItemSync.DkSyncListener {

    // True until a sync chain has started; it is restored from saved state and set again on login
    // or logout.
    private var pendingSync = true
    private var connectivityReceiver: BroadcastReceiver? = null
    // Counts failed steps since the last chain started; a non-zero value makes syncData run again
    // even when no sync is pending.
    private var failedSyncCount = INITIAL_FAILURE_COUNT
    @JvmField val tag = MainActivity::class.simpleName

    // Turns connectivity broadcasts into the shared online flag and starts a sync whenever the
    // device goes online.
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        private val tag = ConnectivityReceiver::class.simpleName

        override fun onReceive(context: Context, intent: Intent) {
            val networkInfo = intent.extras?.getParcelable<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
            val noConnectivity = intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)
            val connected = networkInfo?.isConnected ?: false
            // Online only if the network reports connected and the no-connectivity extra is
            // present and false; with missing extras noConnectivity is null, so the result is
            // false.
            val onlineStatus = connected && noConnectivity == false
            MainConfig.isConnected.value = onlineStatus
            Log.d(tag, "receiver checks: $noConnectivity, $connected")

            if (onlineStatus) {
                Log.d(tag, "switched-to-online")
                // Sync touches views, so it is posted to the UI thread.
                runOnUiThread {
                    syncData()
                }
            } else {
                Log.d(tag, "switched-to-offline")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(tag, "Lifecycle: onCreate")
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // Storage directories are set before any sync task can run.
        MainConfig.setStorageDirectories(applicationContext)
        MainConfig.observeFirebaseConnectionState()

        setContentView(R.layout.main_activity)
        setSupportActionBar(toolbar)
        toolbar.setTitle(title)

        // Keeps a pending sync across recreation; the default of true makes a fresh start sync.
        savedInstanceState?.apply {
            pendingSync = getBoolean("pendingSync", true)
        }

        Log.d(tag, "registerConnectivityChangeReceiver")
        // The null check keeps a second receiver from being registered; onDestroy unregisters this
        // one.
        if (connectivityReceiver == null) {
            connectivityReceiver = ConnectivityReceiver()

            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(connectivityReceiver, filter)
        }

        val activity = this
        val prefs = activity.getSharedPreferences(
            "de.mausbrand.prefs", Context.MODE_PRIVATE
        )
        prefs.registerOnSharedPreferenceChangeListener(this)

        // Applies the stored user state once at startup, because the listener only reports later
        // changes; with no stored user this takes the logout path, including the Firebase
        // sign-out.
        onSharedPreferenceChanged(prefs, activity.resources.getString(R.string.saved_user_skel))

        // Each menu item gets its own index, from 0 to 7, in the order listed here.
        menu_item_aufmass.setOnClickListener(
            MainMenuClickListener(
                this, 0
            )
        )
        menu_item_news.setOnClickListener(
            MainMenuClickListener(
                this, 1
            )
        )
        menu_item_interaktiv.setOnClickListener(
            MainMenuClickListener(
                this, 2
            )
        )
        menu_item_kataloge.setOnClickListener(
            MainMenuClickListener(
                this, 3
            )
        )
        menu_item_pricelist.setOnClickListener(
            MainMenuClickListener(
                this, 4
            )
        )
        menu_item_partnerbereich.setOnClickListener(
            MainMenuClickListener(
                this, 5
            )
        )
        menu_item_login.setOnClickListener(
            MainMenuClickListener(
                this, 6
            )
        )
        menu_item_user_edit.setOnClickListener(
            MainMenuClickListener(
                this, 7
            )
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d(tag, "onCreateOptionsMenu: $menu")
        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true
    }

    override fun onStart() {
        Log.d(tag, "Lifecycle: onStart")
        super.onStart()
    }

    override fun onResume() {
        Log.d(tag, "Lifecycle: onResume")
        super.onResume()
    }

    override fun onPause() {
        Log.d(tag, "Lifecycle: onPause")
        super.onPause()
    }

    override fun onStop() {
        Log.d(tag, "Lifecycle: onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(tag, "Lifecycle: onDestroy")
        // Receiver and preference listener are removed in pairs with their registration in
        // onCreate; clearing the field lets a later onCreate register again.
        connectivityReceiver?.let {
            unregisterReceiver(it)
            connectivityReceiver = null
        }
        getSharedPreferences("de.mausbrand.prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)

        super.onDestroy()
    }

    override fun onRestart() {
        Log.d(tag, "Lifecycle: onRestart")
        super.onRestart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("pendingSync", pendingSync)
        super.onSaveInstanceState(outState)
    }

    // Starts the sync chains when there is work to do. Example: pendingSync false and
    // failedSyncCount 0 returns at once; pendingSync false and failedSyncCount 2 runs again to
    // retry.
    private fun syncData() {
        if (!pendingSync && MainActivity.INITIAL_FAILURE_COUNT == failedSyncCount) {
            return
        }
        Log.d(tag, "syncData")

        // Offline returns without touching pendingSync, so the next online broadcast retries.
        if(MainConfig.isConnected.value != true) {
            Log.d(tag, "syncData: we are offline!")
            return;
        }

        // Without a login only news and catalogs are synced, and the pricelist bar stays hidden.
        if (!MainConfig.isLoggedIn) {
            Log.d(tag, "syncData: user is not logged in!")
            pendingSync = false
            failedSyncCount = MainActivity.INITIAL_FAILURE_COUNT

            newsProgressBar.visibility = View.VISIBLE
            catalogProgressBar.visibility = View.VISIBLE

            syncNews()
            return
        }

        Log.d(tag, "syncData: Ensuring user is logged in...")
        // Cleared while the login check runs, so a broadcast meanwhile starts no second chain; a
        // failed check leaves the sync pending for the next online broadcast.
        pendingSync = false
        NetUtils.ensureLogin(this) { success ->
            if (!success) {
                pendingSync = true
                return@ensureLogin
            }
            Log.d(tag, "syncData: user is logged in")

            // Resets the state at the start of the chain, so failures counted below belong to this
            // run only.
            pendingSync = false
            failedSyncCount = MainActivity.INITIAL_FAILURE_COUNT

            newsProgressBar.visibility = View.VISIBLE
            catalogProgressBar.visibility = View.VISIBLE
            // The pricelist bar is shown only when the pricelist menu item is showing;
            // updateMenuItems sets that item visible only when a user is logged in or stored.
            if (menu_item_pricelist.visibility == View.VISIBLE) {
                pricelistProgressBar.visibility = View.VISIBLE
            }

            syncNews()

            Log.d(tag, "syncData: firebaseSetCachedReferences")
            MainConfig.firebaseSetCachedReferences()

            Log.d(tag, "syncData: authenticateFirebase")
            authenticateFirebase()

            aufmassProgressBar.visibility = View.VISIBLE
            // Starts the second chain, which continues in onHowtoUpdated, onAppUpdated and
            // onSyncComplete.
            HowtoUpdateTask(this@MainActivity).execute();
        }
    }

    // Signs in to Firebase with the custom token only when key exchange data exists, the user
    // exists, no Firebase user id is set yet and the token is non-empty; every other case is only
    // logged. The result of the sign-in is only logged.
    private fun authenticateFirebase() {
        if (UserContent.keyExchangeData == null) {
            Log.d(tag, "authenticateFirebase: User is not logged in!")
        } else if (!UserContent.userExists(this)) {
            Log.d(tag, "authenticateFirebase: currentUser is null!")
        } else if (UserContent.currentFirebaseUserId == null) {
            val customToken = UserContent.keyExchangeData?.firebase
            Log.d(tag, "authenticateFirebase:begin.")
            if (!customToken.isNullOrEmpty()) {
                FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                    .addOnCompleteListener(this) { task ->
                        Log.d(tag, "authenticateFirebase: complete, success = ${task.isSuccessful}")
                    }
            } else {
                Log.d(tag, "authenticateFirebase: customToken is Null or empty!")
            }
        } else {
            Log.d(
                tag,
                "authenticateFirebase: already-authenticated. currentFirebaseUserId = " + UserContent.currentFirebaseUserId + "."
            )
        }
    }

    private fun syncNews() {
        Log.d(tag, "syncNews")

        // The shared flag lets only one news sync run at a time; if one is already running, this
        // chain skips news and goes straight to catalogs.
        if(NewsContent.newsSyncState.compareAndSet(false, true)) {
            NewsSync(this).execute()
        } else {
            newsProgressBar.visibility = View.INVISIBLE
            syncCatalogs()
        }
    }

    private fun syncCatalogs() {
        Log.d(tag, "syncCatalogs")

        // Same guard for catalogs; when it is taken, both catalog and pricelist bars are hidden
        // because this chain ends here.
        if(CatalogContent.catalogSyncState.compareAndSet(false, true)) {
            CatalogSyncTask(this).execute()
        } else {
            catalogProgressBar.visibility = View.INVISIBLE
            pricelistProgressBar.visibility = View.INVISIBLE
        }
    }

    override fun onNewsSyncComplete(success: Boolean) {
        Log.d(tag, "onNewsDownloadCompleted")
        // The flag is cleared before catalogs start, so a later chain can run news again.
        NewsContent.newsSyncState.set(false)
        newsProgressBar.visibility = View.INVISIBLE
        if (!success) {
            failedSyncCount += 1
        }
        // A failed news sync is counted, but catalogs are still synced.
        syncCatalogs()
    }

    // Ends the news and catalog chain.
    override fun onSyncFinished(success: Boolean) {
        Log.d(tag, "onCatalogDownloadCompleted")
        CatalogContent.catalogSyncState.set(false)
        catalogProgressBar.visibility = View.INVISIBLE
        pricelistProgressBar.visibility = View.INVISIBLE
        if (!success) {
            failedSyncCount += 1
        }
    }

    override fun onHowtoUpdated(success: Boolean) {
        Log.d(tag, "onAufmassHowtoDownloadCompleted")

        if (!success) {
            failedSyncCount += 1
        }

        Log.d(tag, "downloadAufmassApp")
        // The app update runs whether or not the howto download succeeded.
        AppUpdateTask(listener = this).execute()
    }

    override fun onAppUpdated(success: Boolean) {
        Log.d(tag, "onAufmassAppDownloadCompleted")

        if (!success) {
            failedSyncCount += 1
        }

        Log.d(tag, "syncDkItems")
        DkItemSync(listener = this).execute()
    }

    // Ends the howto, app and dk chain.
    override fun onSyncComplete(syncSuccess: Boolean) {
        Log.d(tag, "dk sync done")
        aufmassProgressBar.visibility = View.INVISIBLE
        if (!syncSuccess) {
            failedSyncCount += 1
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        Log.d(tag, "onSharedPreferenceChanged: key = $key")
        val activity = this
        val saved = activity.resources.getString(R.string.saved_user_skel)

        // Every other preference key is ignored.
        if (key != saved) {
            return
        }

        Log.d(tag, "onSharedPreferenceChanged: saved_user_skel")
        val data = prefs?.getString(key, null)
        // A removed user signs out, including from Firebase.
        if (null == data) {
            logout(true)
        } else {
            Log.d(tag, "onLogin")

            // On login with no sync pending, the sync is marked pending and the news and catalog
            // timestamps are dropped; when a sync is already pending, they are left as they are.
            if (!pendingSync) {
                pendingSync = true

                val newsTimestamp = NewsSync.newsSyncStampFile
                if (newsTimestamp.isFile) {
                    newsTimestamp.delete()
                }
                CatalogSyncTask.deleteSyncTimestamp()
            }

            UserContent.loadCachedUserData(activity)
            if (!UserContent.userExists(activity)) {
                Log.d(tag, "No user found! Logging out instead!")
                // Stored data without a usable user logs out without a Firebase sign-out.
                logout(false)
            } else {
                MainConfig.isLoggedIn = true
                updateMenuItems()
                syncData()
            }
        }
    }

    // Resets login state and timestamps, then calls syncData; because pendingSync is true and
    // isLoggedIn is false, this runs the news and catalog chain when online.
    fun logout(useFirebase: Boolean) {
        Log.d(tag, "onLogout")
        pendingSync = true;
        MainConfig.isLoggedIn = false
        updateMenuItems()

        if (useFirebase) {
            val auth = FirebaseAuth.getInstance()
            auth.signOut()
        }

        val stampNews = NewsSync.newsSyncStampFile
        if (stampNews.isFile) {
            stampNews.delete()
        }
        CatalogSyncTask.deleteSyncTimestamp()

        syncData()
    }

    private fun updateMenuItems() {
        Log.d(
            tag,
            "updateMenuItems: userExists = " + UserContent.userExists(this) + ", isLoggedIn = " + MainConfig.isLoggedIn
        )
        // Either flag is enough to show the member items.
        if (MainConfig.isLoggedIn || UserContent.userExists(this)) {
            Log.d(tag, "user data exists - more menu items should be visible")
            menu_item_aufmass.visibility = View.VISIBLE
            menu_item_pricelist.visibility = View.VISIBLE
            menu_item_login.visibility = View.INVISIBLE
            menu_item_partnerbereich.visibility = View.VISIBLE
            menu_item_user_edit.visibility = View.VISIBLE
        } else {
            Log.d(tag, "no user data exists - less menu items should be visible")
            menu_item_login.visibility = View.VISIBLE
            menu_item_aufmass.visibility = View.INVISIBLE
            menu_item_pricelist.visibility = View.INVISIBLE
            menu_item_partnerbereich.visibility = View.INVISIBLE
            menu_item_user_edit.visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * The failure count that syncData treats as having nothing to retry.
         */
        const val INITIAL_FAILURE_COUNT = 0
    }
}
