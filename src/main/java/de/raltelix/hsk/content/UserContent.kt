/*
 * Keeps the current user and the key exchange data in memory for the whole process and persists
 * both locally. Key exchange data is stored as JSON in a file under the user storage directory: it
 * is read lazily on first access, and caching it either stamps and writes that file or deletes it.
 * The user skeleton is stored as JSON in shared preferences, with an older file as a read fallback
 * that is removed when a changed user is cached. logoutAll asks the server to log out when online,
 * then wipes local data, cookies and both caches.
 */
package de.raltelix.hsk.content

import android.app.Activity
import android.content.Context
import android.util.Log
import app.ui.NetUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import de.raltelix.hsk.R
import com.github.kittinunf.fuel.Fuel
import java.io.File

object UserContent {
    private val myTag = UserContent::class.simpleName

    /**
     * Set once loadCachedUserData reaches the preferences lookup, even if nothing is found, so
     * getCurrentUser does not read storage again.
     */
    var loadedUserFromCache = false
    var currentUser: UserSkel? = null
    private var mKeyExchangeData: KeyExchangeData? = null

    /**
     * Returns the in-memory copy if there is one; otherwise it parses the stored file and keeps
     * the result, so later reads skip the disk. It yields null when no file exists or the file
     * parses to null.
     */
    val keyExchangeData: KeyExchangeData? get() {
        mKeyExchangeData?.let { return mKeyExchangeData }
        val storedAppConfigFile = File(MainConfig.userDataStorageDirectory, MainConfig.keyExchangeFilename)
        if (storedAppConfigFile.isFile) {
            mKeyExchangeData = Gson().fromJson(storedAppConfigFile.readText(), KeyExchangeData::class.java)
            Log.d(myTag, "getKeyExchangeData:found-stored-KeyExchangeData: " +mKeyExchangeData)
            mKeyExchangeData?.let { return mKeyExchangeData }
        }
        return null
    }

    /**
     * Null clears memory and deletes the file. A non-null value has lastSyncTimestamp set to now
     * on the passed object before it is written, so the stored JSON carries the caching time.
     */
    fun cacheKeyExchangeData(keyexchange: KeyExchangeData?) {
        Log.d(myTag, "cacheKeyExchangeData:keyexchange-" + keyexchange)
        mKeyExchangeData = keyexchange
        MainConfig.userDataStorageDirectory?.mkdirs()
        if(keyexchange !== null) {
            mKeyExchangeData!!.lastSyncTimestamp = System.currentTimeMillis()
            val configFilePath = File(MainConfig.userDataStorageDirectory, MainConfig.keyExchangeFilename)
            configFilePath.writeText(Gson().toJson(keyexchange))
        }
        else {
            File(MainConfig.userDataStorageDirectory, MainConfig.keyExchangeFilename).delete()
        }
    }

    val currentFirebaseUserId: String? get() {
        FirebaseAuth.getInstance().currentUser?.let { return FirebaseAuth.getInstance().currentUser!!.uid }
        return null
    }
    /**
     * Only the first call loads from storage; after that it returns whatever is in memory,
     * including null.
     */
    fun getCurrentUser(activity: Context): UserSkel? {
        if (!UserContent.loadedUserFromCache)
            loadCachedUserData(activity)
        return UserContent.currentUser
    }

    /**
     * Returns true only if a user was parsed. Once the preference holds a string, the old file is
     * not checked, even if that string parses to null.
     */
    fun loadCachedUserData(activity: Context): Boolean {
        val timestamp = System.currentTimeMillis()
        val prefs = activity.getSharedPreferences("de.mausbrand.prefs", Context.MODE_PRIVATE)
                ?: return false

        val userSkelJson = prefs.getString(activity.resources.getString(R.string.saved_user_skel), null)
        loadedUserFromCache = true
        userSkelJson?.let {
            UserContent.currentUser = Gson().fromJson(userSkelJson, UserSkel::class.java)
            Log.d(myTag, "loadCachedUserData: found stored UserSkel: " + UserContent.currentUser)
            return UserContent.currentUser != null
        }

        // Check whether old file still exists
        val userDataFile = File(MainConfig.userDataStorageDirectory, MainConfig.userDataFilename)
        Log.d(myTag, "loadCachedUserData: userDataFile Path: " + userDataFile + ", timestamp: " + timestamp)
        Log.d(myTag, "loadCachedUserData: userDataFile exists: " + userDataFile.exists())
        // Fallback to the old file; its content is not copied into preferences here.
        if (userDataFile.isFile) {
            UserContent.currentUser = Gson().fromJson(userDataFile.readText(), UserSkel::class.java)
            Log.d(myTag, "loadCachedUserData: found stored UserSkel: " + UserContent.currentUser)
            return UserContent.currentUser != null
        }
        Log.d(myTag, "loadCachedUserData: did not find stored UserSkel!")
        return false
    }

    /**
     * A non-null user equal to the one in memory causes an early return with no writes. Null
     * always passes, so it writes a null preference and clears the stored user.
     */
    fun cacheUserData(activity: Activity, user: UserSkel?) {
        Log.d(myTag, "cacheUserData: userData = " + user)
        if (user != null && user == UserContent.currentUser) {
            Log.d(myTag, "cacheUserData: No change. N/t to do...")
            return
        }
        UserContent.currentUser = user

        val prefs = activity.getSharedPreferences("de.mausbrand.prefs", Context.MODE_PRIVATE)
                ?: return
        val prefEditor = prefs.edit()
        val userSkelJson = if (user != null) Gson().toJson(user) else null
        prefEditor.putString(activity.resources.getString(R.string.saved_user_skel), userSkelJson)
        // commit writes synchronously, so the new value is saved before the old file is deleted
        // below.
        prefEditor.commit()

        // Delete old FS cache!
        val oldCacheFile = File(MainConfig.userDataStorageDirectory, MainConfig.userDataFilename)
        if(oldCacheFile.exists()) {
            Log.d(myTag, "cacheUserData: Deleting old FS cache")
            oldCacheFile.delete()
        }
    }

    fun logoutAll(activity: Activity) {
        Log.d(myTag, "logoutAll")

        if (MainConfig.isConnected.value == false) {
            Log.d("NetUtils", "logoutOnServer: Not possible: we are offline!")
        } else {
            // The session key returned here is sent as the skey parameter of the logout post; the
            // post is skipped if it parses to null.
            var json = NetUtils.getWithCookies("https://www.service.example/json/skey").second.get()
            var skey = json.let { Gson().fromJson(json, String::class.java) }

            if (skey != null) {
                val logouturl = "https://www.service.example/de/de/user/logout?skey=" + skey
                Log.d("NetUtils", "post $logouturl - using cookies?: ${NetUtils.defaultCookies.keys}")
                val apiresponse = Fuel.post(logouturl).header(NetUtils.defaultCookies).response()

                // Cookies set in the logout reply replace the stored list, but defaultCookies is
                // replaced only if parsing yields at least one entry.
                val cookies = apiresponse.second.headers.get("Set-Cookie") as Collection<String>
                if (cookies.isNotEmpty()) {
                    NetUtils.cookies = cookies
                    val updateCookies = NetUtils.parseCookies(cookies)
                    if (updateCookies.isNotEmpty())
                        NetUtils.defaultCookies = updateCookies
                }
                Log.d("NetUtils", "post $logouturl - found cookies?: ${NetUtils.defaultCookies.keys}")
            }
        }

        // Clear cached Firebase references
        MainConfig.firebaseClearCachedReferences()


        // Delete all Data we own locally!
        val dataDir = (if (MainConfig.dataDirectory !== null) MainConfig.dataDirectory else (activity.filesDir))!!
        // Failure is only logged; the rest of the reset still runs.
        if (!dataDir.deleteRecursively()) {
            Log.d(myTag, "ERROR: logoutAll: Could not delete data dir!")
        }

        // Reset local data
        NetUtils.cookies = emptyList()
        NetUtils.setCookies(emptyMap())
        UserContent.cacheUserData(activity, null)
        UserContent.cacheKeyExchangeData(null)
        // Flags logged out only after all local state has been cleared.
        MainConfig.isLoggedIn = false

        Log.d(myTag, "logoutAll finished")
    }

    /**
     * May trigger the one-time storage load; it is true only for a loaded user whose key is
     * non-empty.
     */
    fun userExists(activity: Activity): Boolean {
        val user = UserContent.getCurrentUser(activity)
        return user != null && user.key.length > 0
    }

}
