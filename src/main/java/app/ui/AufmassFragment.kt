/*
 * Shows the order data of one measurement item and the actions allowed for it, kept in step with a
 * live database list. Between onStart and onStop an AufmassChildListener watches the current
 * user's item list and feeds matching children into handleAufmassItem. That method stores the
 * order data if it belongs to the current worker and binds it; otherwise it reports the item
 * unavailable. A connectivity receiver, registered in the same window, rebinds so the buttons that
 * depend on the connection appear or vanish. The hosting activity must implement AufmassListener.
 */
package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import de.raltelix.hsk.R
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.Auftragsdaten
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.UserContent
import de.raltelix.hsk.content.aufmassStates
import de.raltelix.hsk.content.countryKeyToCountryName
import de.raltelix.hsk.content.customerTitleKeyToSexName
import java.io.File

class AufmassFragment : Fragment() {

    /**
     * Public so AufmassChildListener and handleAufmassItem can log under the fragment's tag.
     */
    @JvmField val logTag = AufmassFragment::class.simpleName

    /**
     * The [Auftragsdaten] this fragment is presenting.
     */
    private var orderData: Auftragsdaten? = null
    /**
     * Key of the shown item, from the itemKey argument; AufmassChildListener reads it to pick out
     * matching children.
     */
    @JvmField var documentId: String? = null
    /**
     * When true the howto button is hidden instead of wired.
     */
    private var twoPane: Boolean = false

    /**
     * Set together with firebaseListener in addFirebaseObserver and cleared together in
     * removeFirebaseObserver; a non-null firebaseListener marks a registered observer.
     */
    private var dbReference: DatabaseReference? = null
    private var firebaseListener: ChildEventListener? = null

    /**
     * Non-null only between onStart and onStop, so onStop unregisters it at most once.
     */
    private var connectivityReceiver: BroadcastReceiver? = null


    /**
     * Set in onAttach and cleared in onDetach; callers use safe calls, so a call while detached is
     * skipped.
     */
    @JvmField var listener: AufmassListener? = null
    private var hasPdf = false

    /**
     * Status keys compared with orderData.status in bindAufmassData. A status found in none of
     * these sets allows start, edit and delete, but not send or PDF; "rejected" is sendable and
     * PDF-viewable and blocks nothing.
     */
    private val pdfViewableStates = setOf("sent", "accepted", "rejected")
    private val sendableStates = setOf("measurement completed", "completed", "rejected")
    private val startAppBlockedStates = setOf("accepted", "sent")
    private val editBlockedStates = setOf("accepted", "sent")
    private val deleteBlockedStates = setOf("accepted", "sent")


    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(logTag, "onAttach")
        // Fails fast: a host that does not implement AufmassListener throws on attach.
        if (context is AufmassListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(logTag, "onCreate. arguments = $arguments")
        // Both keys must be present; if either is missing, documentId stays null and twoPane
        // false, so the child listener ignores every event.
        if (arguments?.containsKey("itemKey") == true && arguments?.containsKey("twoPane") == true) {
            documentId = arguments?.getString("itemKey")
            twoPane = (arguments?.getBoolean("twoPane") ?: false)
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(logTag, "onCreateView")
        // No data is bound here; the view is filled only when an item arrives or connectivity
        // changes.
        return inflater.inflate(R.layout.aufmass_auftragsdaten, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(logTag, "onDetach")
        listener = null
    }

    override fun onStop() {
        super.onStop()
        Log.d(logTag, "removing firebase observer")
        // Pairs with the registration in onStart, so a stopped fragment gets no database
        // callbacks.
        removeFirebaseObserver()
        if (connectivityReceiver != null) {
            activity?.unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(logTag, "addFirebaseObserver")
        // Returns early if already registered, so listeners do not stack.
        addFirebaseObserver()
        connectivityReceiver = ConnectivityReceiver()
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        activity?.registerReceiver(connectivityReceiver, intentFilter)
    }

    private fun addFirebaseObserver() {
        if (firebaseListener != null) {
            Log.d(logTag, "firebase observer already found!!!")
            return
        }
        Log.d(logTag, "setting firebase observers for documentID " + documentId)
        val firebaseDb = FirebaseDatabase.getInstance()
        // Observes the current user's whole aufmasse list, not one item; filtering by documentId
        // happens in AufmassChildListener. Requires a current user.
        val reference = firebaseDb.getReference("aufmass/" + UserContent.getCurrentUser(requireContext())!!.debitornr + "/aufmasse/")
        dbReference = reference
        val listener = AufmassChildListener(this)
        reference.addChildEventListener(listener)
        firebaseListener = listener
    }

    private fun removeFirebaseObserver() {
        // Both fields are reset either way, so the next addFirebaseObserver registers afresh.
        if (dbReference != null && firebaseListener != null) {
            dbReference!!.removeEventListener(firebaseListener!!)
        }
        firebaseListener = null
        dbReference = null
    }


    /**
     * Fills the text views and sets each button from status, connectivity and PDF presence; does
     * nothing while orderData is null. Runs after each accepted item and on each connectivity
     * broadcast.
     */
    private fun bindAufmassData() {
        // Local copy lets the compiler treat the mutable property as non-null within the block.
        val orderData = orderData
        if (orderData != null) {
            view?.findViewById<TextView?>(R.id.am_aufmassid)?.text =
                orderData.aufmassid
            view?.findViewById<TextView?>(R.id.aufmass_workdate)?.text =
                orderData.workdate ?: ""
            view?.findViewById<TextView?>(R.id.am_state)?.text =
                aufmassStates[orderData.status]

            val titleKey = orderData.customer_title?.trim() ?: ""
            // A missing or unknown title key gives a single space, so with firstname "first" and
            // lastname "last" the name reads as two spaces followed by "first last".
            val title = customerTitleKeyToSexName[titleKey] ?: " "

            view?.findViewById<TextView?>(R.id.am_kommission)?.text =
                orderData.customer_kommission ?: ""
            val name = title +
                    " " + orderData.customer_firstname.trim() +
                    " " + orderData.customer_lastname.trim()
            view?.findViewById<TextView?>(R.id.am_complete_name)?.text =
                name
            view?.findViewById<TextView?>(R.id.am_company)?.text =
                orderData.customer_companyname ?: ""
            view?.findViewById<TextView?>(R.id.am_phone)?.text =
                orderData.customer_phone ?: ""
            view?.findViewById<TextView?>(R.id.am_email)?.text =
                orderData.customer_email ?: ""
            view?.findViewById<TextView?>(R.id.am_address)?.text =
                orderData.customer_street
            view?.findViewById<TextView?>(R.id.am_complete_city)?.text =
                resources.getString(
                    R.string.title_aufmass_auftragsdaten_complete_city,
                    orderData.customer_zipcode,
                    orderData.customer_city
                )
            view?.findViewById<TextView?>(R.id.am_country)?.text =
                countryKeyToCountryName[orderData.customer_country]
            view?.findViewById<TextView?>(R.id.am_comment)?.text =
                orderData.comment
            view?.findViewById<TextView?>(R.id.am_comment_hsk)?.text =
                orderData.commentHSK

            hasPdf = (orderData.pdf_file != null)

            // Needs both a status that does not block the start and an index.html in the app
            // storage directory; the file is checked on every bind.
            if (!startAppBlockedStates.contains(orderData.status)
                && File(MainConfig.aufmassAppStorageDirectory, "index.html").exists()
            ) {
                view?.findViewById<Button?>(R.id.button_start_aufmassapp)!!.visibility = View.VISIBLE
                view?.findViewById<Button?>(R.id.button_start_aufmassapp)!!
                    .setOnClickListener(AufmassOrderClickListener(this, 0))
            } else {
                view?.findViewById<Button?>(R.id.button_start_aufmassapp)!!.visibility = View.GONE
            }

            // Outside two-pane mode only the click listener is set; visibility stays as the layout
            // defines it.
            if (twoPane) {
                view?.findViewById<Button?>(R.id.button_aufmass_howto)!!.visibility = View.GONE
            } else {
                view?.findViewById<Button?>(R.id.button_aufmass_howto)!!
                    .setOnClickListener(AufmassOrderClickListener(this, 1))
            }

            // Wired whenever order data exists, whatever the status or connection.
            view?.findViewById<Button?>(R.id.button_copy_aufmass)!!
                .setOnClickListener(AuftragsdatenClickListener(this, orderData, 0))

            // isConnected is compared with true, so a null value counts as offline and hides the
            // button, as it does for send, delete and PDF.
            if (MainConfig.isConnected.value == true
                && !editBlockedStates.contains(orderData.status)
            ) {
                view?.findViewById<Button?>(R.id.button_aufmass_edit)!!.visibility = View.VISIBLE
                view?.findViewById<Button?>(R.id.button_aufmass_edit)!!
                    .setOnClickListener(AufmassOrderClickListener(this, 2))
            } else {
                view?.findViewById<Button?>(R.id.button_aufmass_edit)!!.visibility = View.GONE
            }

            if (MainConfig.isConnected.value == true
                && sendableStates.contains(orderData.status)
            ) {
                view?.findViewById<Button?>(R.id.button_aufmass_send)!!.visibility = View.VISIBLE
                view?.findViewById<Button?>(R.id.button_aufmass_send)!!
                    .setOnClickListener(AufmassOrderClickListener(this, 3))
            } else {
                view?.findViewById<Button?>(R.id.button_aufmass_send)!!.visibility = View.GONE
            }

            if (MainConfig.isConnected.value == true
                && !deleteBlockedStates.contains(orderData.status)
            ) {
                view?.findViewById<Button?>(R.id.button_aufmass_delete)!!.visibility = View.VISIBLE
                view?.findViewById<Button?>(R.id.button_aufmass_delete)!!
                    .setOnClickListener(AufmassOrderClickListener(this, 4))
            } else {
                view?.findViewById<Button?>(R.id.button_aufmass_delete)!!.visibility = View.GONE
            }

            // All three must hold: status "sent" with a pdf_file while connected shows the button;
            // the same item offline hides it.
            if (pdfViewableStates.contains(orderData.status)
                && hasPdf
                && MainConfig.isConnected.value == true
            ) {
                view?.findViewById<Button?>(R.id.button_view_pdf)!!.visibility = View.VISIBLE
                view?.findViewById<Button?>(R.id.button_view_pdf)!!
                    .setOnClickListener(AuftragsdatenClickListener(this, orderData, 1))
            } else {
                view?.findViewById<Button?>(R.id.button_view_pdf)!!.visibility = View.GONE
            }

        }
    }

    /**
     * The host enforced in onAttach. This class itself calls only onAufmassUnavailable, from here
     * and from AufmassChildListener.
     */
    interface AufmassListener {
        fun onCopyAufmass(auftragsdaten: Auftragsdaten)

        fun onViewPdf(dlKey: String, aufmassItemId: String)

        fun onStartAufmassApp(itemKey: String)

        fun onAufmassUnavailable()

        fun onShowHowto()

        fun onSendAufmass(key: String)

        fun onAssignAufmass(key: String)

        fun onDeleteAufmass(key: String)
    }


    /**
     * Inner so it can call bindAufmassData; it ignores the intent and rebinds the stored
     * orderData.
     */
    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bindAufmassData()
        }
    }

    companion object {

        /**
         * Handles added and changed children sent by AufmassChildListener. A missing item or one
         * without auftragsdaten is reported unavailable. A worker mismatch clears orderData and
         * reports unavailable. Otherwise the data is stored and bound. Lives in the companion with
         * the fragment passed in, so it can set the private orderData.
         */
        fun handleAufmassItem(fragment:AufmassFragment, newAufmassItem: AufmassItem?) {
            Log.d(fragment.logTag, "aufmassItemObserver: newAufmassItem = " + newAufmassItem)

            val ad = newAufmassItem?.auftragsdaten
            if (ad == null) {
                Log.d(fragment.logTag, "This aufmass does not exist. Probably this Aufmass Document has been deleted!")
                // orderData is left unchanged here, unlike in the worker-mismatch branch.
                fragment.listener?.onAufmassUnavailable()
            } else {
                // With no current Firebase user id the key is compared with false, which never
                // matches, so the item is reported unavailable. orderData keeps only an item of
                // the current worker, so a later rebind never shows a foreign one.
                if (ad.worker.dest.key != (UserContent.currentFirebaseUserId ?: false)) {
                    Log.d(fragment.logTag, "This Aufmass Document has a different or no worker!")
                    fragment.orderData = null
                    fragment.listener?.onAufmassUnavailable()
                } else {
                    fragment.orderData = ad
                    fragment.bindAufmassData()
                }
            }
        }


    }

}
