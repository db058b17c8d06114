/*
 * Inflates a complete zlib stream into one byte array, draining it in 1024-byte chunks, and
 * releases the Inflater's native resources in a finally block.
 */
package de.telbezo.eTicketVerification.parse.uic

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

@Throws(DataFormatException::class)
fun extractZLibData(compressedData: ByteArray): ByteArray {
    val inflater = Inflater()

    ByteArrayOutputStream().use { outputStream ->
        val buffer = ByteArray(1024)
        inflater.setInput(compressedData)
        try {
            do {
                // inflate returns 0 once the stream ends or when it needs more input or a
                // dictionary, and that ends the loop. Corrupt data throws DataFormatException to
                // the caller.
                val count = inflater.inflate(buffer)
                outputStream.write(buffer, 0, count)
            } while (count != 0)
        } finally {
            // End inflater
            inflater.end()
        }

        return outputStream.toByteArray()
    }
}
