/*
 * Shows the web form for one item in immersive fullscreen and passes the item key from the launch
 * intent to an AufmassWebFragment. Both the system bars and the action bars are hidden before the
 * fragment is placed. Whether the fragment is found by tag or newly made, its arguments are
 * rewritten and the replace transaction runs on every onCreate. It always receives the current
 * intent's key with twoPane set to false.
 */
package de.raltelix.hsk

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.ui.AufmassWebFragment
import app.ui.BaseActivity

/*
 * Die Webform öffnen.
 */
class AufmassAppActivity : BaseActivity(), AufmassWebFragment.FragmentListener {

    /**
     * Null when the intent has no itemKey extra; it is passed on unchanged.
     */
    var itemKey: String? = null
    val tag = AufmassAppActivity::class.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.aufmass_app_activity)

        // Immersive fullscreen mode
        val window = this.window
        // On API 30 and later the window is told not to fit system windows. Older versions get the
        // matching layout flags ORed into the existing ones, so flags that were already set stay
        // in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            this.window.decorView.systemUiVisibility =
                this.window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Configure the behavior of the hidden system bars.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Bars hidden by hide() reappear for a short time when the user swipes from the screen
        // edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Both the framework action bar and the support action bar are hidden; the safe calls skip
        // whichever one is absent.
        actionBar?.hide()
        supportActionBar?.hide()
        // End immersive fullscreen mode

        itemKey = intent.getStringExtra("itemKey")

        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        Log.d(tag, "onCreate data: $itemKey")

        // A fragment that the fragment manager restored under this tag is reused rather than
        // created again.
        var fragment = supportFragmentManager.findFragmentByTag("aufmassContainer")
        if (fragment == null) {
            fragment = AufmassWebFragment()
        }

        val arguments = Bundle()
        arguments.putString("itemKey", itemKey)
        arguments.putBoolean("twoPane", false)

        fragment.arguments = arguments

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.data_container, fragment, "aufmassContainer")

        transaction.commit()

    }

    /*
     * Create the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true
    }

}
