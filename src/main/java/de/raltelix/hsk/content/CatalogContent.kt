package de.raltelix.hsk.content

import java.util.concurrent.atomic.AtomicBoolean

/* shared catalog sync flags, read and updated on different threads */
object CatalogContent {
    /**
     * Both start false; use compareAndSet where a check-then-write must not race.
     */
    val catalogSyncRequest = AtomicBoolean(false)
    val catalogSyncState = AtomicBoolean(false)
}
