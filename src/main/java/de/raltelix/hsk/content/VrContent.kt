/*
 * load caches by checking scenes: the first call parses the asset and fills all three fields, and
 * later calls return at once.
 */
package de.raltelix.hsk.content

import android.content.Context
import com.google.gson.Gson

/**
 * Scenes and decor series of the interactive VR view, read once from the asset vr/vrcontent.json.
 * The series headers and entries are filled by the first getVrSceneEntries or getDecorEntries call.
 */
object VrContent {
    var mDecorSeriesHeaders: List<String> = emptyList()
    var mDecorBySerie: Map<String, List<DecorEntry>> = emptyMap()
    private var scenes: List<VrSceneEntry>? = null

    fun getVrSceneEntries(context: Context): List<VrSceneEntry> {
        load(context)
        // load has set scenes, so the !! holds.
        return scenes!!
    }

    fun getDecorEntries(context: Context): Map<String, List<DecorEntry>> {
        load(context)
        return mDecorBySerie
    }

    private fun load(context: Context) {
        if (scenes != null) {
            return
        }
        // use closes the reader even if parsing throws.
        val data = context.assets.open("vr/vrcontent.json").reader().use {
            Gson().fromJson(it, VrData::class.java)
        }
        mDecorBySerie = data.decorSeries
        // Headers follow the map's iteration order.
        mDecorSeriesHeaders = data.decorSeries.keys.toList()
        // Set last, so scenes is non-null only after both series fields are filled.
        scenes = data.scenes
    }

    private class VrData(val scenes: List<VrSceneEntry>, val decorSeries: Map<String, List<DecorEntry>>)
}
