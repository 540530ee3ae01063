package de.raltelix.hsk.content

import java.io.Serializable

/**
 * Hat alle NewsObjekte.
 */
data class NewsSkellist(val cursor: String = "", val action: String = "", val skellist: List<NewsEntry> = emptyList()) : Serializable
