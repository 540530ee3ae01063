/*
 * Serializable value holder pairing an id string with a data string, both defaulting to empty.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class PayloadWithData(val id: String = "", val data: String = "") : Serializable
