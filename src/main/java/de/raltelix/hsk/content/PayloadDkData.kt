/*
 * Serializable value holder with a type string defaulting to empty and two optional strings.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class PayloadDkData(val dk_type: String = "", val itemKey: String? = null, val setupType: String? = null) : Serializable
