/*
 * Finishes the fragment's host activity; once the fragment is detached its activity is null and
 * run does nothing.
 */
package app.navigation

import app.ui.AufmassWebFragment

/**
 * Closes the Aufmass web app screen; posted to the UI thread when the page calls closeApp.
 */
class CloseAppRunnable(private val fragment: AufmassWebFragment) : Runnable {
    override fun run() {
        fragment.activity?.finish()
    }
}
