/*
 * Each button gets its own listener, told apart by kind. Kind is checked before the layout, so
 * only the new-Aufmass path looks at hasDocumentList, and any kind other than 1 takes that path.
 */
package app.ui

import android.content.Intent
import android.view.View
import de.raltelix.hsk.AufmassAddFormMobilesActivity
import de.raltelix.hsk.AufmassHowtoActivity
import de.raltelix.hsk.AufmassSelectionActivity
import de.raltelix.hsk.R

/**
 * The buttons of AufmassSelectionActivity: kind 0 opens the form for a new Aufmass (in the list
 * pane of the two-pane layout, else on its own screen), kind 1 the howto.
 */
class AufmassButtonListener(private val activity: AufmassSelectionActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        if (kind == 1) {
            activity.startActivity(Intent(activity, AufmassHowtoActivity::class.java))
        } else if (activity.hasDocumentList) {
            // The transaction has no addToBackStack, so Back does not restore the fragment it
            // replaced; commit applies it later on the main thread, not at once.
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.aufmass_document_list_container, AufmassAddFragment(), "aufmassAddFormFragment")
                .commit()
        } else {
            activity.startActivity(Intent(activity, AufmassAddFormMobilesActivity::class.java))
        }
    }
}
