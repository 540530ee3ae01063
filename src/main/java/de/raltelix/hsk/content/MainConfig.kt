/*
 * Holds app-wide settings: it resolves the storage folders, tracks Firebase connectivity in
 * LiveData and records when the database last seemed in sync. Call setStorageDirectories first,
 * because the sync-timestamp and instance-id helpers build files inside userDataStorageDirectory.
 * One text file stores the timestamp, and three writers update it: an explicit call, the
 * connection listener going online and a successful test write. getLastFirebaseSyncTimestamp reads
 * the file back into the shared LiveData.
 */
package de.raltelix.hsk.content

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object MainConfig {

	private val myTag = MainConfig::class.simpleName

	/**
	 * This is private and read only by setStorageDirectories, so while it is false, all folders
	 * live under the internal filesDir.
	 */
	private var externalStorage = false
	var dataDirectory : File? = null
	var catalogStorageDirectory : File? = null
	var newsStorageDirectory : File? = null
	var dkImageStorageDirectory : File? = null
	var dkItemsStorageDirectory : File? = null
	var userDataStorageDirectory : File? = null
	var aufmassAppStorageDirectory : File? = null
	var aufmassHowtoDirectory : File? = null

	const val userDataFilename = "userData.json"
	const val keyExchangeFilename = "appconfig.json"
	var isLoggedIn = false
	const val firebaseLastSyncFilename = "firebaseLastSyncTimestamp.txt"

	/**
	 * The init block sets this to false, so observers see a definite value before the first
	 * connection callback.
	 */
	var isConnected = MutableLiveData<Boolean>()

	val aufmassSyncJobsCount = AtomicInteger(0)
	init {
		isConnected.value = false
	}

	/**
	 * Persists the same millis as plain decimal text. MutableLiveData.setValue expects the main
	 * thread.
	 */
	fun setLastFirebaseSyncTimestamp(){
		lastSyncTimestamp.value = System.currentTimeMillis()
		userDataStorageDirectory?.mkdirs()
		File(userDataStorageDirectory, firebaseLastSyncFilename).writeText(lastSyncTimestamp.value.toString())
	}

	fun observeFirebaseConnectionState(){
		Log.d(myTag, "observeFirebaseConnectionState: " + ".info/connected")
		val connectedQuery = FirebaseDatabase.getInstance().getReference(".info/connected")
		val listener = object : ValueEventListener {
			override fun onCancelled(error: DatabaseError) {
			}
			override fun onDataChange(snapshot: DataSnapshot) {
				// The !! throws if the snapshot value is null.
				val connected = snapshot.getValue(Boolean::class.java)!!

				isConnected.value = connected

				if (connected){
					Log.d(myTag, "observeFirebaseConnectionState - firebase online")
					lastSyncTimestamp.value = System.currentTimeMillis()
					// mkdirs returns false when the folder already exists, so the isDirectory
					// check still allows the write. This line throws if setStorageDirectories has
					// not run.
					if(userDataStorageDirectory!!.mkdirs() || userDataStorageDirectory!!.isDirectory){
						File(userDataStorageDirectory, firebaseLastSyncFilename).writeText(lastSyncTimestamp.value.toString())
					}
				} else {
					Log.d(myTag, "observeFirebaseConnectionState - firebase offline")
				}
			}
		}
		// register the listener for value changes of the connection state
		connectedQuery.addValueEventListener(listener)
	}

	fun firebaseSetCachedReferences(){
		Log.d(myTag, "firebaseSetCachedReferences")

		// Without a signed-in Firebase user, nothing is synced or written.
		val currentUserID = UserContent.currentFirebaseUserId ?: return
		UserContent.currentUser?.let {
			val aufmassReferencePath = "aufmass/" + it.debitornr
			Log.d(myTag, "firebaseSetCachedReferences: $aufmassReferencePath")
			// enable data synch
			FirebaseDatabase.getInstance().getReference(aufmassReferencePath).keepSynced(true)

			// Because the map is stored at a path ending in testing, the result is a child
			// testing/testing = 23.42. Only a successful write updates the sync timestamp; a
			// failure is just logged.
			val userWorkerTestingValue =
				hashMapOf(
                    "testing" to 23.42
				)
			val connectedDocRef = FirebaseDatabase.getInstance().getReference("aufmass/${it.debitornr}/worker/${currentUserID}/testing")
			// The null is the priority argument. The callback receives a DatabaseError, or null on
			// success.
			connectedDocRef.setValue(userWorkerTestingValue, null) { error, _ ->
				if (error != null) {
					Log.d(myTag, "writing testvalue to firebase failed - we seem to be offline")
				} else {
					Log.d(
							myTag,
							"testvalue successfully written to firebase - we should be up to date"
					)
					lastSyncTimestamp.value = System.currentTimeMillis()
					userDataStorageDirectory?.mkdirs()
					File(userDataStorageDirectory, firebaseLastSyncFilename).writeText(lastSyncTimestamp.value.toString())
				}
			}
		}
	}

	/**
	 * 4096 × 1024 = 4,194,304 bytes.
	 */
	const val firebaseOfflineCacheSize = 4096L * 1024L // 4MB

	/**
	 * Undoes the keepSynced(true) for the same path, and does nothing without a current user.
	 */
	fun firebaseClearCachedReferences(){
		Log.d(myTag, "firebaseClearCachedReferences")
		// disable data synch
		UserContent.currentUser?.let {
			val aufmassReferencePath = "aufmass/" + it.debitornr
			Log.d(myTag, "firebaseClearCachedReferences: $aufmassReferencePath")
			FirebaseDatabase.getInstance().getReference(aufmassReferencePath).keepSynced(false)
		}
	}

	/**
	 * All timestamp writers and getLastFirebaseSyncTimestamp share this value, and it stays empty
	 * until one of them runs.
	 */
	var lastSyncTimestamp = MutableLiveData<Long>()

	/**
	 * Loads the stored millis if the file exists, otherwise falls back to now without saving it.
	 * toLong throws on non-numeric text. It returns the shared LiveData, so observers also see
	 * later updates.
	 */
	fun getLastFirebaseSyncTimestamp() : MutableLiveData<Long>{
		File(userDataStorageDirectory, firebaseLastSyncFilename).also {
			if (it.isFile){
				val dateString = it.readText()
				lastSyncTimestamp.value = dateString.toLong()
			} else {
				lastSyncTimestamp.value = System.currentTimeMillis()
			}
		}
		return lastSyncTimestamp
	}

	/**
	 * Sets all eight directory fields. getExternalFilesDir creates its folder itself, while the
	 * internal branch calls mkdirs explicitly.
	 */
	fun setStorageDirectories(context : Context) {
		if (externalStorage) {
			dataDirectory = context.getExternalFilesDir(null)!!
			catalogStorageDirectory = context.getExternalFilesDir("news")!!
			newsStorageDirectory = context.getExternalFilesDir("catalogs")!!
			dkImageStorageDirectory = context.getExternalFilesDir("dk_images")!!
			dkItemsStorageDirectory = context.getExternalFilesDir("dk_items")!!
			userDataStorageDirectory = context.getExternalFilesDir("user")!!
			aufmassAppStorageDirectory = context.getExternalFilesDir("aufmassapp")!!
			aufmassHowtoDirectory = context.getExternalFilesDir("aufmass_howto")!!
		} else {
			dataDirectory = context.filesDir
			catalogStorageDirectory = File(dataDirectory, "catalogs")
			newsStorageDirectory = File(dataDirectory, "news")
			dkImageStorageDirectory = File(dataDirectory, "dk_images")
			dkItemsStorageDirectory = File(dataDirectory, "dk_items")
			userDataStorageDirectory = File(dataDirectory, "user")
			aufmassAppStorageDirectory = File(dataDirectory, "aufmassapp")
			aufmassHowtoDirectory = File(dataDirectory, "aufmass_howto")
			// make catalogue folder if it doesn't exist
			catalogStorageDirectory!!.mkdirs()
			// make news folder if it doesn't exist
			newsStorageDirectory!!.mkdirs()
			// make images folder if it doesn't exist
			dkImageStorageDirectory!!.mkdirs()
			dkItemsStorageDirectory!!.mkdirs()
			userDataStorageDirectory!!.mkdirs()
			aufmassHowtoDirectory!!.mkdirs()
		}
	}

	/**
	 * Returns the id stored in instanceId.txt, or generates a random UUID on the first call. Later
	 * calls return the same text while the file exists. The user folder must exist before the
	 * write.
	 */
	fun getOrSetInstanceId(): String {
		val instanceIdFile = File(userDataStorageDirectory, "instanceId.txt")
		if (instanceIdFile.isFile){
			return (instanceIdFile.readText())
		}
		val id = UUID.randomUUID().toString()
		instanceIdFile.writeText(id)
		return id
	}
}
