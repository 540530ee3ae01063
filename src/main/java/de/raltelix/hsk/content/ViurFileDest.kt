/*
 * Serializable file metadata read from JSON by Gson, which uses the property names as keys for
 * every field except keyFirebase.
 */
package de.raltelix.hsk.content

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class ViurFileDest (val mimetype: String = "",
                         val name: String = "",
                         val meta_mime: Any? = null,
                         val metamime: Any? = null,
                         val servingurl: String = "",
                         val dlkey: String = "",
                         val key: String = "",
                         val size: Int = 0,
                         @SerializedName("key_firebase") val keyFirebase: String = "") : Serializable
