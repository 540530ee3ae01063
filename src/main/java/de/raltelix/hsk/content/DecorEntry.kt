/*
 * Pairs a decor name with its key; both default to empty strings.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class DecorEntry(
    val name:String ="",
    val key:String = ""
): Serializable
