/*
 * Checks that the app's Application is a ViurBaseApp and that its launcher intent resolves to
 * MainActivity. It also checks that a fresh MainActivity shows news, interactive, catalogues and
 * login, while the aufmass, price list, partner area and profile items stay INVISIBLE rather than
 * GONE.
 */
package de.raltelix.hsk

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun launcherStartsMainActivityWithLoggedOutMenu() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ViurBaseApp)
        // !! fails the test if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        for (id in listOf(R.id.menu_item_news, R.id.menu_item_interaktiv, R.id.menu_item_kataloge, R.id.menu_item_login)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        for (id in listOf(R.id.menu_item_aufmass, R.id.menu_item_pricelist, R.id.menu_item_partnerbereich, R.id.menu_item_user_edit)) {
            assertEquals(View.INVISIBLE, activity.findViewById<View>(id).visibility)
        }
    }
}
