/*
 * Plain serializable user record where every field is a string with a default value.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class UserSkel (
    val key: String = "",
    val name: String = "",
    val creationdate: String = "",
    val changedate: String = "",
    val firstname: String = "",
    val lastname: String = "",
    val debitornr: String = "",
    val aufmass: String = "0",
    val role: String = "0",
    var aufmassAppChangeLogVersion: String = "0"
) : Serializable
