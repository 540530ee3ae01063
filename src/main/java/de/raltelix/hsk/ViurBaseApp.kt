/*
 * Runs once per process before any activity. It replaces the default typefaces with bundled font
 * assets and turns on disk persistence for the Firebase database, using the configured cache size.
 */
package de.raltelix.hsk

import android.app.Application
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import de.raltelix.hsk.content.MainConfig
import ui.FontHelper

/**
 * Base Application class for managing app-wide initialization and state.
 * Runs once per app start up and can be used for stashing global state.
 */
class ViurBaseApp : Application() {
    private val logTag: String = ViurBaseApp::class.java.simpleName

    override fun onCreate() {
        Log.d(logTag, "onCreate")

        FontHelper.setFont(this, "DEFAULT", "fonts/GraublauSans-Regular.otf");
        FontHelper.setFont(this, "MONOSPACE", "fonts/GraublauSans-Bold.otf");
        FontHelper.setFont(this, "SERIF", "fonts/GraublauSans-Regular.otf");
        FontHelper.setFont(this, "SANS_SERIF", "fonts/GraublauSans-Regular.otf");

        Log.d(logTag, "Initializing Firebase db.")
        // Firebase rejects persistence settings once the instance has been used. Both calls must
        // therefore run here, before any screen touches the database.
        FirebaseDatabase.getInstance().apply {
            setPersistenceCacheSizeBytes(MainConfig.firebaseOfflineCacheSize)
            setPersistenceEnabled(true)
        }

        super.onCreate()
    }
}
