/*
 * Image file metadata whose mimetype defaults to a generic binary type when it is not given.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class ViurImageDestEntry (
    val key: String = "",
    val dlkey: String = "",
    val size: Int = 0,
    val mimetype: String = "binary/octetstream",
    val name: String = "",
    val servingurl: String = ""
) : Serializable
