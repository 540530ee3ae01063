/*
 * Receives the name and asset name of the VR scene entry that was tapped.
 */
package app.ui

interface VrEntryListListener {
    fun onEntrySelected(entryName: String?, entryAssetName: String?)
}
