/*
 * Shows the Aufmass status sections as tiles and, in the two-pane layout, the filtered document
 * list beside them. onCreate stops early when no user is signed in. Otherwise it reads the debitor
 * number, sets up the two buttons, builds the status adapter with any restored selection and
 * observes the last sync timestamp. onResume attaches a Firebase listener to this user's worker
 * node and onPause removes it; workerRef and workerListener track that listener. When the add form
 * reports a finished Aufmass, its key is stored in preferences and the adapter opens the filtered
 * list for it.
 */
package de.raltelix.hsk

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.ui.AufmassButtonListener
import app.ui.AufmassStatusAdapter
import app.ui.AufmassWorkerListener
import app.ui.BaseActivity
import app.ui.AufmassAddFragment
import callbacks.ActivityCallback
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.UserContent

class AufmassSelectionActivity : BaseActivity(), AufmassAddFragment.OnFormInteractionListener {

    var sectionAdapter: AufmassStatusAdapter? = null
    /**
     * Becomes true only when the layout contains the document list container, which marks the
     * two-pane variant.
     */
    var hasDocumentList: Boolean = false
    private var debitorId: String? = null
    private var firebaseUserId: String? = null
    /**
     * Set together in onResume and cleared together in onPause; a non-null listener means one is
     * currently attached.
     */
    private var workerRef: DatabaseReference? = null
    private var workerListener: ValueEventListener? = null
    private var sectionList: RecyclerView? = null
    @JvmField var tag = AufmassSelectionActivity::class.simpleName

    /**
     * The key is stored in this activity's private preferences under gotoAufmassKey before the
     * adapter opens the filtered list for it.
     */
    override fun onInteraction(aufmassKey: String) {

        Log.d(tag, "onAufmassAddEditDone()")

        getPreferences(Context.MODE_PRIVATE).edit().apply {
            putString("gotoAufmassKey", aufmassKey)
            this.apply()
        }

        sectionAdapter?.startAufmassFilteredListFragment(aufmassKey)
    }

    /*
     * Sectionen anzeigen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.aufmass_selection_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = title
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        firebaseUserId = UserContent.currentFirebaseUserId

        // This return leaves the adapter, buttons and debitorId unset. onResume then attaches no
        // listener, because debitorId stays null.
        if (firebaseUserId == null || !UserContent.userExists(this)) {
            Log.d(tag, "onCreate: currentUser or firebaseUserId is null!! This should not happen...")
            Log.d(tag, "onCreate: userExists = " + UserContent.userExists(this))
            Log.d(tag, "onCreate: firebaseUserId = $firebaseUserId")
            return
        }

        debitorId = UserContent.currentUser!!.debitornr

        if (findViewById<FrameLayout>(R.id.aufmass_document_list_container) != null) {
            hasDocumentList = true // two pane layout
        }

        // Setup buttons
        var button = findViewById<Button>(R.id.button_new_aufmass)
        // Each button gets its own listener with an index: 0 for the new-Aufmass button and 1 for
        // the howto button.
        button.setOnClickListener(AufmassButtonListener(this@AufmassSelectionActivity, 0))

        button = findViewById(R.id.button_aufmass_howto)
        button.setOnClickListener(AufmassButtonListener(this@AufmassSelectionActivity, 1))

        Log.d(
            tag,
            "onCreate: debitorId: $debitorId, firebaseUserId: $firebaseUserId"
        )

        // Zeige immer alle Sections (Kacheln).
        val recyclerView = findViewById<RecyclerView>(R.id.aufmass_section_list_recycler)
        // Ohne gespeicherten Status wird im Zweispalten-Layout der Status mit Index 1 vorausgewählt.
        val selectedStatusIndex = savedInstanceState?.get("selectedStatusIndex") as Int?
            ?: if (hasDocumentList) 1 else null
        sectionAdapter =
            AufmassStatusAdapter(
                this,
                firebaseUserId,
                debitorId,
                hasDocumentList,
                selectedStatusIndex
            )
        recyclerView.adapter = sectionAdapter
        sectionList = recyclerView

        // The tag of the first fragment as recorded in onSaveInstanceState.
        val currentFragmentTag = savedInstanceState?.get("currentFragmentTag") as String?
        Log.d(tag, "onCreate: currentFragmentTag = $currentFragmentTag")
        // In two-pane, the filtered list opens on a first start (tag null) or when that list was
        // the fragment shown before. Any other saved tag leaves the restored fragment in place.
        if (hasDocumentList && (currentFragmentTag == null || currentFragmentTag == "aufmassFilteredListFragment")) {
            sectionAdapter?.startAufmassFilteredListFragment(null)
        }

        // Auf Änderungen des letzten Firebase-Sync-Zeitpunkts reagieren.
        MainConfig.getLastFirebaseSyncTimestamp().observe(this, ActivityCallback(this))
    }

    /**
     * Create the activity menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true
    }


    /**
     * Drops the references to the list view and adapter once the activity is destroyed.
     */
    override fun onDestroy() {

        super.onDestroy()
        sectionList = null
        sectionAdapter = null
    }

    /**
     * The listener is removed before super.onPause, and both fields are cleared so the next
     * onResume attaches a new one.
     */
    override fun onPause() {

        Log.d(tag, "removing firebase observer")

        val ref = workerRef
        val keyListener = workerListener
        if (ref != null && keyListener != null) {
            ref.removeEventListener(keyListener)
        }

        workerListener = null
        workerRef = null

        super.onPause()
    }

    override fun onResume() {

        super.onResume()
        Log.d(tag, "addFirebaseObserver")

        // Prevents a second listener when onResume runs again without an onPause in between.
        if (workerListener != null) {
            Log.d(tag, "firebase observer already found!!!")
            return
        }

        if (firebaseUserId != null && debitorId != null) {
            Log.d(tag, "setting firebase observers for worker node. Firebase User = $firebaseUserId")

            // The path is built from the debitor number and the Firebase user id; for example,
            // debitor 100 and user abc give aufmass/100/worker/abc.
            val ref = FirebaseDatabase.getInstance().getReference("aufmass/$debitorId/worker/$firebaseUserId")
            workerRef = ref
            val listener = AufmassWorkerListener(this@AufmassSelectionActivity)

            ref.addValueEventListener(listener)

            workerListener = listener

        } else {
            Log.d(tag, "addFirebaseObserver: No user found!!!")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the first fragment's tag is stored. It is null when there are no fragments, and
        // onCreate treats null like the filtered list.
        val currentFragmentTag = supportFragmentManager.fragments.firstOrNull()?.tag
        outState.putString("currentFragmentTag", currentFragmentTag)

        // Written only when the adapter reports an index. Without it, onCreate falls back to 1 in
        // two-pane and to null otherwise.
        sectionAdapter?.currentSelectedIndex?.let {
            outState.putInt("selectedStatusIndex", it)
        }
        super.onSaveInstanceState(outState)
    }

}
