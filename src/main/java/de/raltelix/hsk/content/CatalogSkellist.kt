/*
 * Wraps a list of catalog entries together with cursor and action strings.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class CatalogSkellist(
    val cursor: String = "",
    val action: String = "",
    val skellist: List<CatalogEntry> = emptyList(),
) : Serializable
