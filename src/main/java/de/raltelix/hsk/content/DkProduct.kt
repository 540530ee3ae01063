/*
 * Holds one product record and its names in several languages. Both classes are Serializable, and
 * every field has a default, so each class also has a no-argument constructor.
 */
package de.raltelix.hsk.content

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON key key_firebase to keyFirebase. Image is the only field declared nullable,
 * and it defaults to null.
 */
data class DkProduct(
    val name: Name = Name(),
    val artnr: String = "",
    val image: ViurFile? = null,
    val sortpoints: Int = 0,
    @SerializedName("key_firebase")
    val keyFirebase: String = "",
    val coatings: String = ""
    ) : Serializable {

    /**
     * Holds one name string per language-code field, each empty by default.
     */
    data class Name(
        val ru: String = "",
        val fr: String = "",
        val en: String = "",
        val nl: String = "",
        val dk: String = "",
        val no: String = "",
        val de: String = "",
        val it: String = "",
        val se: String = ""
    ) : Serializable

}
