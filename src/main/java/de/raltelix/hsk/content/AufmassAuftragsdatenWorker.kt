/*
 * Serializable wrapper around a single AufmassAuftragsdatenWorkerDest that defaults to an empty
 * instance.
 */
package de.raltelix.hsk.content

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AufmassAuftragsdatenWorker(
    val dest: AufmassAuftragsdatenWorkerDest = AufmassAuftragsdatenWorkerDest()
) : Serializable
