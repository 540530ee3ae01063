/*
 * Holds two thread-safe news sync flags, both starting false.
 */
package de.raltelix.hsk.content

import java.util.concurrent.atomic.AtomicBoolean

object NewsContent {

	val newsSyncRequest : AtomicBoolean = AtomicBoolean(false)
	val newsSyncState : AtomicBoolean = AtomicBoolean(false)

}
