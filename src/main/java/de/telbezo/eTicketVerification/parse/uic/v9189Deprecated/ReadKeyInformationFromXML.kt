/*
 * Finds one key entry in the UIC_Keys.xml asset by streaming it through a pull parser.
 * readKeyInformation opens the asset through the supplied callback. parseKeyData walks the events
 * and collects the child tag texts of each key element into a map. parseTextContents consumes one
 * child element and returns its leading text. The first key whose issuerCode and id match becomes
 * a KeyInformation, but only if it also has publicKey and signatureAlgorithm.
 */
package de.telbezo.eTicketVerification.parse.uic.v9189Deprecated

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

fun readKeyInformation(
    readAsset: (assetName: String, consumer: (InputStream) -> Unit) -> Unit,
    ricsCode: String,
    signatureKeyId: String
): KeyInformation? {
    // Set only inside the callback, so it stays null if readAsset never calls the consumer or no
    // complete matching key exists.
    var result: KeyInformation? = null
    readAsset("UIC_Keys.xml") { inputStream ->
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(inputStream, null)

        val keyData = parseKeyData(parser, ricsCode, signatureKeyId)
        (parser as? AutoCloseable)?.close()

        if(keyData != null) {
            val publicKey = keyData["publicKey"]
            val signatureAlgorithm = keyData["signatureAlgorithm"]

            if (publicKey != null && signatureAlgorithm != null) {
                result = KeyInformation(publicKey, signatureAlgorithm)
            }
        }
    }
    return result
}

private fun parseKeyData(parser: XmlPullParser, ricsCode: String, signatureKeyId: String): Map<String, String>? {
    var inKey = false
    val keyData = mutableMapOf<String, String>()

    while (true) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> {
                val tag = parser.name
                if (tag == "key") {
                    inKey = true
                    keyData.clear() // Clear previous key data
                    parser.next()
                } else if (inKey) {
                    val key = tag
                    val content = parseTextContents(parser)
                    if(content != null) {
                        keyData[key] = content
                    }
                } else {
                    parser.next() // Move to the next tag
                }
            }

            XmlPullParser.TEXT -> parser.next()

            XmlPullParser.END_TAG -> {
                if (parser.name == "key") {
                    inKey = false
                    // Check if both issuerCode and id match
                    if (keyData["issuerCode"] == ricsCode && keyData["id"] == signatureKeyId) {
                        return keyData
                    }
                }
                parser.next() // Move to the next tag
            }

            XmlPullParser.END_DOCUMENT -> return null

            else -> parser.next() // Move to the next event
        }
    }
}

private fun parseTextContents(parser: XmlPullParser): String? {
    var text: String? = null
    if (parser.eventType != XmlPullParser.START_TAG) {
        return null
    }
    parser.next()

    if (parser.eventType == XmlPullParser.TEXT) {
        text = parser.text
        parser.next()
    }

    // Depth counting skips nested elements and stops one event past the element's own end tag.
    // Example: for <id>7</id>, the text 7 is taken, END_TAG takes depth to 0, and next() moves
    // past it.
    var depth = 1
    while (depth > 0) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
        }
        parser.next()
    }

    return text
}
