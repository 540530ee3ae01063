/*
 * Holds DkArticle items plus cursor and action; only skellist is reassignable after construction.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class DkArticleSkelList(
    val cursor: String ="",
    val action: String ="",
    var skellist: List<DkArticle> = emptyList(),
) : Serializable
