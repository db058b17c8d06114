package de.telbezo.eTicketVerification.scanner.barcode

import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.ISO9796d2Signer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Properties
import java.util.zip.Deflater

/** Barcodes made for the tests, signed with the private halves of the project's sample keys. */
object SampleBarcodes {
    private val keys = Properties().apply {
        SampleBarcodes::class.java.getResourceAsStream("/sample-keys.properties")!!.use { load(it) }
    }

    /** A date in days from now, at a whole minute (the compact date format has 2 s steps). */
    fun daysFromNow(days: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * A VDV-KA static barcode: ticket 12345678 of organisation 3000, product [product], for
     * "Erika Mustermann", its SAM certified by the sub CA [caId] (110001 or 120001), bound to the
     * SCE [sceId] when one is given; [x85] replaces the entitlement data (tag 85) when given.
     */
    fun vdvKa(caId: Int, from: Date?, to: Date?, product: Int = 9999, sceId: ByteArray? = null, x85: ByteArray? = null): ByteArray {
        val basic = byteArrayOf(1, 1, 0, 0, 0, 0, 0, 2) + int(5800, 3) + int(0, 2) + byteArrayOf(1) + int(product, 3)
        val passenger = byteArrayOf(0, 0x19, 0x80.toByte(), 0x05, 0x17) + "Erika#Mustermann".toByteArray(Charsets.ISO_8859_1)
        val zones = byteArrayOf(21, 0, 0) + int(100001, 3) + int(1, 3) + int(2, 3)
        val x85Data = x85 ?: (tlv(0xDA, basic) + tlv(0xDB, passenger) + tlv(0xDC, zones) + (sceId?.let { tlv(0xD6, it) } ?: byteArrayOf()))
        val body = (int(12345678, 4) + int(3000, 2) + int(product, 2) + int(3000, 2) + compact(from) + compact(to) +
            tlv(0x85, x85Data) + int(3000, 2) + byteArrayOf(1) + int(7, 2) + int(3000, 2) + compact(Date()))
            .copyOf(116) + "VDV".toByteArray() + byteArrayOf(1, 0)

        val signer = ISO9796d2Signer(RSAEngine(), SHA1Digest(), true)
        signer.init(true, RSAKeyParameters(true, BigInteger(keys.getProperty("sam.modulus"), 16),
            BigInteger(keys.getProperty("sam.privateExponent"), 16)))
        signer.update(body, 0, body.size)
        val signature = signer.generateSignature()
        val remainder = body.copyOfRange(106, body.size) // what a 1024-bit signature cannot hold
        return byteArrayOf(0x9E.toByte(), 0x81.toByte(), 0x80.toByte()) + signature +
            byteArrayOf(0x9A.toByte(), remainder.size.toByte()) + remainder +
            keys.getProperty("sam.certificate.$caId").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * A UIC 918.3 barcode (#UT version 1) of the sample issuer RICS 9999, key 00001 (DSA), or with
     * [rsa] version 2, key 00002 (RSA): a U_HEAD, a U_TLAY with the text field [text] when given, and
     * a 9999BL record for a Deutschland-Ticket of "Erika Mustermann", valid on the given days.
     */
    fun uic(from: Date, to: Date, text: String? = null, rsa: Boolean = false): ByteArray {
        val day = SimpleDateFormat("ddMMyyyy")
        val head = "9999" + "12345678901234567890" + "010120250800" + "0" + "DE" + "DE"
        val bl = "000" + day.format(from) + day.format(to) + "0".repeat(10) + "02" +
            field("S001", "DEUTSCHLAND-TICKET") + field("S023", "Erika Mustermann")
        val layout = text?.let { record("U_TLAY", "RCT2" + "0001" + "00" + "01" + "00" + "00" + "0" + "%04d".format(it.length) + it) } ?: ""
        val records = record("U_HEAD", head) + layout + record("9999BL", bl)
        val compressed = ByteArrayOutputStream().also { out ->
            val deflater = Deflater().apply { setInput(records.toByteArray()); finish() }
            val buffer = ByteArray(1024)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        }.toByteArray()

        val privateKey = KeyFactory.getInstance(if (rsa) "RSA" else "DSA").generatePrivate(PKCS8EncodedKeySpec(
            Base64.getDecoder().decode(keys.getProperty(if (rsa) "uic.rsaPrivateKey" else "uic.dsaPrivateKey"))))
        val signature = Signature.getInstance(if (rsa) "SHA1withRSA" else "SHA1withDSA").run {
            initSign(privateKey); update(compressed); sign()
        }.copyOf(if (rsa) 64 else 50)
        return (if (rsa) "#UT02999900002" else "#UT01999900001").toByteArray() + signature +
            "%04d".format(compressed.size).toByteArray() + compressed
    }

    private fun field(id: String, text: String) = id + "%04d".format(text.length) + text
    private fun record(id: String, data: String) = id + "01" + "%04d".format(data.length + 12) + data

    private fun int(value: Int, length: Int) = ByteArray(length) { (value shr (8 * (length - 1 - it))).toByte() }

    private fun tlv(tag: Int, value: ByteArray) =
        byteArrayOf(tag.toByte()) + (if (value.size > 127) byteArrayOf(0x81.toByte()) else byteArrayOf()) +
            byteArrayOf(value.size.toByte()) + value

    /** The VDV compact date-time: 7 bits years since 1990, month, day; hour, minute, seconds / 2. */
    private fun compact(date: Date?): ByteArray {
        if (date == null) return ByteArray(4)
        val c = Calendar.getInstance().apply { time = date }
        val d = ((c.get(Calendar.YEAR) - 1990) shl 9) or ((c.get(Calendar.MONTH) + 1) shl 5) or c.get(Calendar.DAY_OF_MONTH)
        val t = (c.get(Calendar.HOUR_OF_DAY) shl 11) or (c.get(Calendar.MINUTE) shl 5) or (c.get(Calendar.SECOND) / 2)
        return int(d, 2) + int(t, 2)
    }
}
