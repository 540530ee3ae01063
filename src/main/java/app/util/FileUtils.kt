/*
 * Kotlin's readText and writeText use UTF-8 here. Every write first creates missing parent
 * folders, and a file with no parent skips that step.
 */
package app.util

import java.io.File

/**
 * Small file helpers used by the sync tasks.
 */
object FileUtils {

    fun readText(file: File): String = file.readText()

    fun writeText(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    fun writeBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    fun appendBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.appendBytes(bytes)
    }
}
