package de.telbezo.eTicketVerification.scanner.barcode.assets

import android.content.Context

import java.io.InputStream

/**
 * use closes the stream after read returns or throws, so read must not keep the stream.
 */
fun <R> Context.readAsset(filename: String, read: (InputStream) -> R): R {
    // assets.list("") gives names of all files, can be used to get automatically all files from asset folder
    assets.list("")

    assets.open(filename).close() // <-- Dummy file access, throws early if the asset is missing

    return assets.open(filename).use {
        read(it)
    }
}

fun Context.readAssetBytes(filename: String) = readAsset(filename) { it.readBytes() }
fun Context.readAssetString(filename: String) = readAsset(filename) { it.bufferedReader().use { it.readText() } }
