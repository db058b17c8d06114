/*
 * Looks up replacement texts in the classpath resource replacements/<fileName>.json by matching
 * the textmap key to the number as a string. A missing resource, an unknown key or a parse error
 * yields an empty string.
 */
package de.telbezo.eTicketVerification.util

import kotlin.text.Charsets
import kotlinx.serialization.json.Json

object JsonReplacements {
    private fun readJsonFromFile(fileName: String): String {
        return javaClass.classLoader?.getResource(fileName)?.let { it.readText(Charsets.UTF_8) } ?: ""
    }

    private fun loadJsonData(fileName: String): MyJson {
        val json = readJsonFromFile(fileName)
        return Json.decodeFromString(json)
    }

    fun replaceJson(fileName: String, key: Int): String {
        try {
            val myJson = loadJsonData("replacements/${fileName}.json")
            // The first entry with a matching key wins.
            return myJson.textmap.firstOrNull { it.key == key.toString() }?.text ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
