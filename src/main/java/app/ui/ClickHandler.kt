/*
 * Provides one click listener shared by three kinds of owner. The constructor records which kind
 * created it as code 0, 1 or 2, and onClick switches on that code. For the aufmass list, a click
 * opens AufmassAuftragsdatenActivity with the clicked item's key. For the status list, it makes
 * the clicked FilterItem the selected one and shows the filtered list either in place or in
 * AufmassDocumentListMobilesActivity. For the profile screen, it logs everyone out and finishes
 * with RESULT_OK. In the two list cases, the clicked view's tag must carry the item.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import de.raltelix.hsk.AufmassAuftragsdatenActivity
import de.raltelix.hsk.AufmassDocumentListMobilesActivity
import de.raltelix.hsk.UserProfileActivity
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.UserContent
import de.raltelix.hsk.content.filterNames

class ClickHandler : View.OnClickListener {

    /**
     * 0 means AufmassListAdapter, 1 means AufmassStatusAdapter and 2 means UserProfileActivity;
     * onClick casts callingObject back to the matching type.
     */
    private val callingFrom: Int
    private var callingObject: Any

    constructor(c: AufmassListAdapter) {
        callingFrom = 0
        callingObject = c
    }

    constructor(c: AufmassStatusAdapter) {
        callingFrom = 1
        callingObject = c
    }

    constructor(a: UserProfileActivity) {
        callingFrom = 2
        callingObject = a
    }

    override fun onClick(v: View) {

        when (callingFrom) {

            0 -> {
                // Clicked item in aufmass list.
                val ref = callingObject as AufmassListAdapter
                // This hard cast throws if the row's tag is not an AufmassItem.
                val item = v.tag as AufmassItem
                Log.d(ref.tag, "onClickListener: debitorId: " + ref.debitorId + ", aufmassid: " + item.itemKey)
                val i = Intent(v.context, AufmassAuftragsdatenActivity::class.java)
                i.putExtra("itemKey", item.itemKey)
                v.context.startActivity(i)
            }

            1 -> {
                // SingleChoice: Clicked item in status list.
                val ref = callingObject as AufmassStatusAdapter
                // The safe cast makes clicks on views without a FilterItem tag do nothing.
                val filterClicked = v.tag as? FilterItem
                if (filterClicked != null) {  // is really a filter item, clicked / pressed
                    v.isSelected = true
                    ref.currentSelectedIndex = ref.items.indexOf(filterClicked)  // -1 if not in list

                    // apply select/deselect filter to list in Adapter.items
                    for (listI in ref.items) {
                        // Only items equal to the clicked one stay selected; clicking the third of
                        // four filters leaves the flags false, false, true, false.
                        listI.isSelected = listI == filterClicked
                    }

                    ref.notifyDataSetChanged()

                    // In the two-pane layout the filtered list opens inside the current screen; otherwise it
                    // opens in a separate activity.
                    if (ref.hasDocumentList) {
                        ref.startAufmassFilteredListFragment(null)
                    } else {
                        val intent = Intent(ref.activity, AufmassDocumentListMobilesActivity::class.java)
                        // A null index falls back to the first filter, while -1 is passed through
                        // unchanged; the second entry of that filterNames row is sent as the list
                        // name.
                        intent.putExtra("filteredListIndex", ref.currentSelectedIndex ?: 0)
                        intent.putExtra("filteredListName", filterNames[ref.currentSelectedIndex ?: 0][1])
                        ref.activity.startActivity(intent)
                    }
                }

            }
            else -> {
                // Reached for code 2 and for any other code.
                val a = callingObject as UserProfileActivity
                Log.d(UserProfileActivity::class.java.simpleName, "logout clicked")
                UserContent.logoutAll(a)
                a.setResult(Activity.RESULT_OK, Intent())
                a.finish()
            }
        }  // when
    }

}
