/*
 * Wraps a single image destination entry, which defaults to one built from its own defaults.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class ViurImageEntry (
    val dest: ViurImageDestEntry = ViurImageDestEntry()
) : Serializable
