/*
 * Serializable record whose eight string fields all default to empty strings, so Kotlin also
 * generates a no-argument constructor.
 */
package de.raltelix.hsk.content

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AufmassAuftragsdatenWorkerDest(
    val companyname: String = "",
    val debitornr: String = "",
    val firstname: String = "",
    val key: String = "",
    val lastname: String = "",
    val name: String = "",
    val phone: String = "",
    val usertitle: String = ""
) : Serializable
