/*
 * Pairs a file's destination details with an untyped, nullable relation value.
 */
package de.raltelix.hsk.content

import java.io.Serializable

data class ViurFile (val dest: ViurFileDest = ViurFileDest(),
                     val rel: Any? = null) : Serializable
