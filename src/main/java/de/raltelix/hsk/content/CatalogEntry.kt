/*
 * Holds one catalog item as an immutable, Serializable value whose properties all have defaults,
 * so any subset of them can be supplied.
 */
package de.raltelix.hsk.content

import java.io.Serializable

/**
 * Only available, file and appimage accept null, and only when a caller passes null explicitly.
 */
data class CatalogEntry(
    val available: List<String>? = emptyList(),
    val file: ViurFile? = ViurFile(),
    val sortpoints: Double = 0.0,
    val name: String = "",
    val descr: String = "",
    val totrans: List<String> = emptyList(),
    val appimage: ViurFile? = ViurFile(),
    val shortdescr: String = "",
    val printavailable: Boolean = false,
    val feature: String = "",
    val tovalid: List<String> = emptyList(),
    val url: String = "",
    val key: String = "",
    val active: String = "",
    val creationdate: String = "",
    val type: String = "",
    val changedate: String = "",
) : Serializable
