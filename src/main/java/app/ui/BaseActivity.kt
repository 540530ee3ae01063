package app.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of all activities of the app.
 */
open class BaseActivity : AppCompatActivity()
