/*
 * Serializable container holding AufmassItem entries by string key, plus untyped per-worker value
 * maps.
 */
package de.raltelix.hsk.content

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AufmassSection(
    val aufmasse: HashMap<String, AufmassItem> = hashMapOf(),
    val worker: HashMap<String, HashMap<String,Any>> = hashMapOf()
) : Serializable
