/*
 * Shows the locally stored current user's full name and its name field, plus the shared global
 * menu. A logout button is handled by ClickHandler.
 */
package de.raltelix.hsk

import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.ClickHandler
import de.raltelix.hsk.content.UserContent

class UserProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_profile_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // is there a user in local db?
        val user = UserContent.getCurrentUser(this)
        // With no stored user, both text views keep what the layout defines, and the logout button
        // is wired either way.
        user?.let {
            val name = it.firstname + " " + it.lastname
            findViewById<TextView>(R.id.user_profile_name).text = name
            // The email view shows the user's name property, while firstname and lastname joined
            // by a space form the displayed name.
            findViewById<TextView>(R.id.user_profile_email).text = it.name
        }

        findViewById<Button>(R.id.user_profile_button_logout).setOnClickListener(ClickHandler(this))

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.global, menu)
        return true
    }

}
