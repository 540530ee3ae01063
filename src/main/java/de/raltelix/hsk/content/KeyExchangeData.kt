/*
 * Holds four required strings plus lastSyncTimestamp, the only mutable field, which defaults to
 * zero.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class KeyExchangeData (
    val result: String,
    val authkey: String,
    val user: String,
    val firebase: String,
    var lastSyncTimestamp: Long = 0
) : Serializable
