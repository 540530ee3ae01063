/*
 * Holds the steps that every Robolectric test here shares. reset must run first in each test: it
 * waits out tasks left from the previous test, ensures the backend runs, and clears the static
 * state in UserContent, NetUtils, MainConfig, the content sync flags and Firebase. idle and
 * idleUntil drive the main looper, where background results land. connectivity and login cause the
 * same state changes the app sees on a device.
 */
package de.raltelix.hsk

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.provider.Settings
import app.ui.NetUtils
import backend.Backend
import com.github.kittinunf.fuel.core.FuelManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import de.raltelix.hsk.content.CatalogContent
import de.raltelix.hsk.content.KeyExchangeData
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsContent
import de.raltelix.hsk.content.UserContent
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Shared steps of the tests: the backend stand-in, app state between tests, connectivity, login. */
object TestSupport {
    /**
     * Serves both as the key exchange's user id and as the Firebase custom token, so the signed-in
     * user's uid equals it.
     */
    const val UID = "fb-uid-partner-1"
    const val DEBITOR = "100042"

    /** Starts the backend once per run on a copy of the sample data; tests may change the copy. */
    fun backendData(): File {
        // When the backend.dataDir system property is set, that directory is returned and nothing
        // is copied or started here.
        System.getProperty("backend.dataDir")?.let { return File(it) }
        // The nanoTime suffix gives each copy a directory of its own; the source path is relative
        // to the working directory.
        val copy = File(System.getProperty("java.io.tmpdir"), "backend-data-" + System.nanoTime())
        File("stubs/backend/data").copyRecursively(copy)
        Backend.start(copy)
        return copy
    }

    /** Static app state outlives a test under Robolectric; each test starts from a fresh one. */
    fun reset() {
        ShadowLog.stream = System.out
        DebuggingWebViewShadow.debugging = null
        // A sync task of an earlier test may still run.
        awaitTasks()
        backendData()
        // The device name a real device has; login sends it as a header.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, "bluetooth_name", "Tablet")
        UserContent.currentUser = null
        UserContent.loadedUserFromCache = false
        NetUtils.cookies = null
        NetUtils.setCookies(emptyMap())
        MainConfig.isLoggedIn = false
        MainConfig.isConnected.value = false
        // Recomputes the storage directories for this test's application instance.
        MainConfig.setStorageDirectories(RuntimeEnvironment.getApplication())
        UserContent.cacheKeyExchangeData(null)
        NewsContent.newsSyncState.set(false)
        CatalogContent.catalogSyncState.set(false)
        FirebaseAuth.getInstance().signOut()
        FirebaseDatabase.getInstance().getReference("aufmass").removeValue()
        // Runs whatever the resets above posted to the main looper.
        idle()
    }

    /**
     * Waits for the tasks started so far (they run one after another) and the requests on their way,
     * with the answers they post and the requests those start.
     */
    fun awaitTasks() {
        val done = CountDownLatch(1)
        // SERIAL_EXECUTOR runs its tasks one after another, so the countdown runs only after every
        // task queued before it. Waiting on the latch waits for those tasks, up to 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        done.await(60, TimeUnit.SECONDS)
        // activeCount counts Fuel's threads that are still running a request.
        val requests = FuelManager.instance.executorService as ThreadPoolExecutor
        // The looper must also be idle, because answers posted there may start new requests.
        idleUntil { requests.activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    fun idleUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        // The deadline is fixed once. Each round idles first, so the condition sees freshly posted
        // results. On timeout assertTrue fails with "timed out", and the 20 ms sleep lets
        // background threads progress; with the default limit that is at most about 1000 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The broadcast the system sends when the device comes online (or goes offline). */
    fun connectivity(online: Boolean) {
        // The arguments are state, WIFI type, subtype 0, isAvailable true and isConnected equal to
        // online.
        val info = ShadowNetworkInfo.newInstance(
            if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, online
        )
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
            .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online)
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        // Idling here lets the receivers run before the call returns.
        idle()
    }

    /** Logs in with the sample partner's app key, as after a key exchange, through NetUtils. */
    fun login(activity: Activity) {
        // Caches a successful key exchange for the sample partner, so ensureLogin finds a key and
        // needs no exchange.
        UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-partner-1", "user-partner-1", UID))
        MainConfig.isConnected.value = true
        var done = false
        // Only a true result sets done. A false one leaves it unset, and idleUntil then times out.
        NetUtils.ensureLogin(activity) { if (it) done = true }
        idleUntil { done && UserContent.currentUser != null }
        // The uid itself is used as the custom token.
        FirebaseAuth.getInstance().signInWithCustomToken(UID)
        idleUntil { FirebaseAuth.getInstance().currentUser != null }
    }
}
