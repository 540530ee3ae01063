/*
 * Serializable value holder of four strings plus a mutable timestamp defaulting to zero.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class PayLoad(val result: String, val authkey: String, val user: String, val firebase: String, var lastSyncTimestamp: Long = 0) : Serializable
