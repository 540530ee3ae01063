/*
 * Shows a form for entering or editing an Aufmass order and converts between its fields and an
 * Auftragsdaten object. The starting data comes from the saved state or else the arguments in
 * onCreate. onViewCreated then wires the click listeners and copies that data into the views
 * through fillForm. getAuftragsdaten reads the views back into a new object, which
 * onSaveInstanceState also stores, so a recreated fragment shows what was typed. The hosting
 * activity must implement OnFormInteractionListener, or attaching fails.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.raltelix.hsk.R
import de.raltelix.hsk.content.AufmassAuftragsdatenWorker
import de.raltelix.hsk.content.AufmassAuftragsdatenWorkerDest
import de.raltelix.hsk.content.Auftragsdaten
import de.raltelix.hsk.content.UserContent
import de.raltelix.hsk.content.countryKeyToCountryName
import de.raltelix.hsk.content.countryNameToCountryKey
import de.raltelix.hsk.content.customerTitleKeyToSexName
import de.raltelix.hsk.content.sexNamesToCustomerTitleKey

/**
 * Fragment class for an Aufmass form.
 */
class AufmassAddFragment : Fragment() {

    /**
     * Tag for all log output of this fragment, taken from the runtime class name.
     */
    @JvmField val logTag = this.javaClass.simpleName

    // Listener interface
    @JvmField var listener: OnFormInteractionListener? = null

    /**
     * Set in onCreate to the current user's debitornr, or to an empty string when there is no
     * current user; it is written into each Auftragsdaten built here.
     */
    lateinit var debitorId: String
    /**
     * Set in onCreate from UserContent.currentFirebaseUserId, or to an empty string if that is
     * null; it becomes the worker destination key.
     */
    lateinit var firebaseUserId: String

    /**
     * Stores the Auftragsdaten (form-) data.
     */
    private var auftragsdaten: Auftragsdaten? = null


    override fun onAttach(context: Context) {
        Log.d(logTag, "onAttach")
        super.onAttach(context)
        // Attaching to a context that does not implement the listener throws a RuntimeException,
        // so the fragment cannot run without a listening host.
        if (context is OnFormInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over the arguments, so after recreation the fields show their
        // last contents rather than the data the fragment was opened with.
        handleBundle(savedInstanceState ?: arguments)
        firebaseUserId = UserContent.currentFirebaseUserId ?: ""
        debitorId = UserContent.getCurrentUser(requireContext())?.debitornr ?: ""
        Log.d(logTag, "onCreate: debitorId: ${debitorId}, firebaseUserId: ${firebaseUserId}")
    }

    private fun handleBundle(bundle: Bundle?) {
        Log.d(logTag, "handleBundle: bundle = ${bundle}")
        if (bundle != null) {
            // The safe cast yields null when the key is missing or holds another type, so a bundle
            // without this key clears auftragsdaten and the form opens empty.
            auftragsdaten = bundle.getSerializable("auftragsdaten") as? Auftragsdaten
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.aufmass_add_form, container, false)

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        listener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the current field contents, not the data the fragment was opened with. Without a
        // view (on the back stack) there are no fields, and the data it holds is saved.
        outState.putSerializable("auftragsdaten", if (view != null) getAuftragsdaten() else auftragsdaten)
        val vis = view?.findViewById<LinearLayout>(R.id.aufmass_new_optionals)
        // True only when the view exists and the optionals block is visible; without a view it is
        // saved as false.
        outState.putBoolean("showOptionals", vis != null && vis.visibility == View.VISIBLE)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(logTag, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // AufmassClickListener receives this fragment and a distinct code per control: 0 for save,
        // 1 for the optionals link, 2 for time and 3 for date.
        requireView().findViewById<Button>(R.id.aufmass_addedit_save).setOnClickListener(AufmassClickListener(this, 0))
        // Optionals open if they were open before the state was saved, or else if existing data
        // is being edited. In that case the show-optionals link is hidden and never gets a click
        // listener.
        if (savedInstanceState?.getBoolean("showOptionals") ?: (auftragsdaten != null)) {
            requireView().findViewById<LinearLayout>(R.id.aufmass_new_optionals).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.aufmass_addedit_show_optionals).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.aufmass_addedit_show_optionals).setOnClickListener(AufmassClickListener(this, 1))
        }
        requireView().findViewById<TextView>(R.id.time_display).setOnClickListener(AufmassClickListener(this, 2))
        requireView().findViewById<TextView>(R.id.date_display).setOnClickListener(AufmassClickListener(this, 3))
        // Runs after the listeners are set and only once the view exists, because every step of
        // fillForm looks up views through requireView.
        fillForm()
    }

    /**
     * Fill form with stored data [auftragsdaten].
     */
    private fun fillForm() {
        Log.d(logTag, "fillForm: auftragsdaten = ${auftragsdaten}")
        // Nothing is filled when there is no stored data, so a new form keeps its layout defaults.
        auftragsdaten?.let {
            val workdate = it.workdate
            if (!workdate.isNullOrEmpty()) {
                // workdate is expected as date and time joined by one space, as getAuftragsdaten
                // builds it. For example "A B" splits into date "A" and time "B". A value with no
                // space or more than one space leaves both displays unchanged.
                val split = workdate.split(" ")
                Log.d(logTag, "Workdate: split = ${split}")
                if (split.size == 2) {
                    requireView().findViewById<TextView>(R.id.date_display).text = split[0]
                    requireView().findViewById<TextView>(R.id.time_display).text = split[1]
                }
            }
            val customerCountry = it.customer_country
            // The stored value is a country key. It is mapped to its display name, and that name's
            // position in the aufmass_countries array selects the spinner entry. Keys without a
            // mapping leave the spinner as it is.
            if (!customerCountry.isNullOrEmpty() && countryKeyToCountryName.containsKey(customerCountry)) {
                activity?.resources?.getStringArray(R.array.aufmass_countries)?.toList()?.indexOf(
                    countryKeyToCountryName[customerCountry]
                )?.also { index ->
                    requireView().findViewById<Spinner>(R.id.aufmass_new_country).setSelection(index)
                }
            }
            val customerTitle = it.customer_title
            // Same key-to-name lookup as for the country, against the aufmass_sex array for the
            // title spinner.
            if (!customerTitle.isNullOrEmpty() && customerTitleKeyToSexName.containsKey(customerTitle)) {
                activity?.resources?.getStringArray(R.array.aufmass_sex)?.toList()?.indexOf(
                    customerTitleKeyToSexName[customerTitle]
                )?.also { index ->
                    requireView().findViewById<Spinner>(R.id.aufmass_new_sex).setSelection(index)
                }
            }
            requireView().findViewById<EditText>(R.id.aufmass_new_firstname).setText(it.customer_firstname)
            requireView().findViewById<EditText>(R.id.aufmass_new_lastname).setText(it.customer_lastname)
            requireView().findViewById<EditText>(R.id.aufmass_new_companyname).setText(it.customer_companyname)
            requireView().findViewById<EditText>(R.id.aufmass_new_street).setText(it.customer_street)
            requireView().findViewById<EditText>(R.id.aufmass_new_zipcode).setText(it.customer_zipcode)
            requireView().findViewById<EditText>(R.id.aufmass_new_phone).setText(it.customer_phone)
            requireView().findViewById<EditText>(R.id.aufmass_new_email).setText(it.customer_email)
            requireView().findViewById<EditText>(R.id.aufmass_new_city).setText(it.customer_city, TextView.BufferType.NORMAL)
            requireView().findViewById<EditText>(R.id.aufmass_new_comment).setText(it.comment)
            requireView().findViewById<EditText>(R.id.aufmass_new_comment_hsk).setText(it.commentHSK)
            requireView().findViewById<EditText>(R.id.aufmass_new_kommission).setText(it.customer_kommission)
        }
    }

    /**
     * Pull the data out of the form fields into a new [Auftragsdaten].
     */
    fun getAuftragsdaten(): Auftragsdaten {
        // When view is null, the safe call gives null and toString turns it into the text "null";
        // the same holds for every field read below.
        var customer_kommission = view?.findViewById<EditText>(R.id.aufmass_new_kommission)?.text.toString()
        var customer_firstname = view?.findViewById<EditText>(R.id.aufmass_new_firstname)?.text.toString()
        var customer_lastname = view?.findViewById<EditText>(R.id.aufmass_new_lastname)?.text.toString()
        var customer_city = view?.findViewById<EditText>(R.id.aufmass_new_city)?.text.toString()
        var customer_companyname = view?.findViewById<EditText>(R.id.aufmass_new_companyname)?.text.toString()

        var spinner = view?.findViewById<Spinner>(R.id.aufmass_new_country)
        // Unmapped or missing spinner selections fall back to the country key "de".
        var country = countryNameToCountryKey[spinner?.selectedItem.toString()] ?: "de"

        spinner = view?.findViewById<Spinner>(R.id.aufmass_new_sex)
        // An unmapped selection gives a null lookup, which toString stores as the text "null".
        var customer_title = sexNamesToCustomerTitleKey[spinner?.selectedItem.toString()].toString()

        var customer_street = view?.findViewById<EditText>(R.id.aufmass_new_street)?.text.toString()
        var customer_zipcode = view?.findViewById<EditText>(R.id.aufmass_new_zipcode)?.text.toString()
        var customer_phone = view?.findViewById<EditText>(R.id.aufmass_new_phone)?.text.toString()
        var customer_email = view?.findViewById<EditText>(R.id.aufmass_new_email)?.text.toString()
        var comment = view?.findViewById<EditText>(R.id.aufmass_new_comment)?.text.toString()
        var commentHSK = view?.findViewById<EditText>(R.id.aufmass_new_comment_hsk)?.text.toString()

        // Milliseconds since the epoch as a decimal string, taken at each call, so every call
        // gives a new lastChangeDate.
        var timestamp = System.currentTimeMillis().toString()
        // Joined with a single space so that fillForm can split it back into date and time.
        var workdate = "${view?.findViewById<TextView>(R.id.date_display)?.text} ${view?.findViewById<TextView>(R.id.time_display)?.text}"

        // lang and status are fixed for every new entry. debitorId is used both as the order's
        // debitor_id and as the worker destination's debitornr.
        val auftragsdaten =
            Auftragsdaten(
                comment = comment,
                commentHSK = commentHSK,
                customer_kommission = customer_kommission,
                customer_email = customer_email,
                customer_city = customer_city,
                customer_companyname = customer_companyname,
                customer_country = country,
                customer_firstname = customer_firstname,
                customer_lastname = customer_lastname,
                customer_street = customer_street,
                customer_title = customer_title,
                customer_phone = customer_phone,
                customer_zipcode = customer_zipcode,
                debitor_id = debitorId,
                lastChangeDate = timestamp,
                workdate = workdate,
                lang = "de",
                status = "assigned",
                worker = AufmassAuftragsdatenWorker(
                    dest = AufmassAuftragsdatenWorkerDest(
                        debitornr = debitorId,
                        key = firebaseUserId
                    )
                )
            )
        Log.d(logTag, "getAuftragsdaten: ${auftragsdaten.toString()}")
        return auftragsdaten
    }

    /**
     * Listener interface.
     */
    interface OnFormInteractionListener {
        /**
         * Callback the hosting activity must provide; onAttach enforces this.
         */
        fun onInteraction(message: String)
    }
}
