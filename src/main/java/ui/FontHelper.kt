/*
 * Reflection finds the static field by name and overwrites it, so text later drawn with that
 * default uses the asset font. An unknown name throws NoSuchFieldException.
 */
package ui

import android.content.Context
import android.graphics.Typeface

/**
 * Replaces one of the static default typefaces (DEFAULT, SERIF, ...) with a font from the assets.
 */
object FontHelper {

    fun setFont(context: Context, staticTypefaceFieldName: String, fontAssetName: String) {
        val typeface = Typeface.createFromAsset(context.assets, fontAssetName)
        val field = Typeface::class.java.getDeclaredField(staticTypefaceFieldName)
        field.isAccessible = true
        field.set(null, typeface)
    }
}
