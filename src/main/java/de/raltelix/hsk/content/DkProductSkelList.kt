/*
 * Groups a list of products with cursor and action strings, all empty by default.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class DkProductSkelList(
    val cursor: String = "",
    val action: String = "",
    val skellist: List<DkProduct> = emptyList()
) : Serializable
