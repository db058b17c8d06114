/*
 * Builds Motics containers inside the test and checks what the PROD verifier and the barcode
 * reader make of them, down to the message of each refusal. container() signs its fields, among
 * them a timestamp, an optional challenge and the inner static barcode, with sceKeys. It then
 * appends that signature and a certificate from sceCertificate(), which a sample sub-CA key signs
 * over the same public point and sceId. JUnit makes a new instance per test method, so each test
 * has its own SCE key pair. The default arguments give a container that verifies, and each failing
 * case changes one argument or one byte.
 */
package de.cydenor.etmoverification.api

import de.cydenor.etmoverification.api.error.MoticsAsn1VerificationException
import de.cydenor.etmoverification.api.error.MoticsSceInvalidDataException
import de.cydenor.etmoverification.api.error.MoticsStaticEntitlementException
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.scanner.barcode.SampleBarcodes
import de.telbezo.eTicketVerification.scanner.barcode.readBarcodeTicketData

import android.content.Context
import androidx.test.core.app.ApplicationProvider

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Properties

/** Motics containers made here, signed with the sample sub-CA keys (their private halves are test data). */
@RunWith(RobolectricTestRunner::class)
class MoticsVerificationTest {
    /**
     * Tests expect certificates signed with the "ec_prod" sample key to verify here, and ones
     * signed with "ec_test" to fail on their signature.
     */
    private val verifier = MoticsVerificationFactory.getMoticsVerification(MoticsVerificationEnvironment.PROD)
    /**
     * Hex-encoded PKCS#8 private keys by name, loaded from the test classpath and decoded by
     * sampleKey.
     */
    private val sampleKeys = Properties().apply {
        MoticsVerificationTest::class.java.getResourceAsStream("/motics-sample-keys.properties").use { load(it) }
    }
    /**
     * Stands for the SCE: its public point goes into the certificate and its private key signs the
     * container, so both must come from this one pair for verification to pass.
     */
    private val sceKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The certificate carries this id in 5f20 behind three zero bytes, and the default static
     * barcode is bound to it, so a barcode built with another id no longer matches.
     */
    private val sceId = hex("0a0b0c0d0e0f10")

    private fun sampleKey(name: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(hex(sampleKeys.getProperty(name))))

    /** The inner VDV-KA static barcode, its SAM certified by the sample sub-CA 110001. */
    private fun staticBarcode(sce: ByteArray = sceId) =
        SampleBarcodes.vdvKa(110001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(29), sceId = sce)

    /**
     * With the defaults the verifier accepts the certificate. Each parameter breaks one check:
     * subCa picks another signing key, reference sets the text after 01 in tag 42, expiry sets the
     * date in 5f24, and algorithm sets the object that ends the body.
     */
    private fun sceCertificate(
        subCa: String = "ec_prod", reference: String = "SAMPLE01", expiry: String = "20991231", algorithm: String = "2a8648ce3d040303"
    ): ByteArray {
        // Takes the raw point out of the key's X.509 SubjectPublicKeyInfo encoding, without the
        // algorithm wrapper.
        val point = SubjectPublicKeyInfo.getInstance(sceKeys.public.encoded).publicKeyData.bytes
        val body = tlv("7f4e",
            tlv("5f20", hex("000000") + sceId), tlv("5f25", hex("20200101")), tlv("5f24", hex(expiry)),
            tlv("42", hex("01") + reference.toByteArray()),
            tlv("7f49", tlv("06", hex("2a8648ce3d030107")), tlv("86", point)),
            tlv("06", hex(algorithm)))
        // The signature covers the whole 7f4e TLV, tag and length included, and sits beside it
        // under 7f21.
        return tlv("7f21", body, tlv("5f37", sign("SHA384withECDSA", sampleKey(subCa), body)))
    }

    /**
     * secondsAgo moves the timestamp into the past, challenge adds a 5f74 field when not null, and
     * tamper alters a byte after signing so that only the signature check fails.
     */
    private fun container(
        secondsAgo: Long = 0, certificate: ByteArray = sceCertificate(), staticData: ByteArray = staticBarcode(),
        challenge: ByteArray? = null, tamper: Boolean = false
    ): ByteArray {
        // The timestamp is Unix seconds as four big-endian bytes; without a challenge nothing is
        // inserted, and the other fields keep their order.
        val signed = tlv("5f71", "SCE-SAMPLE".toByteArray()) + tlv("5f72", hex("0186a0")) +
            (challenge?.let { tlv("5f74", it) } ?: ByteArray(0)) +
            tlv("5f75", bytes(BigInteger.valueOf(System.currentTimeMillis() / 1000 - secondsAgo), 4)) +
            tlv("5f76", hex("001e")) + tlv("5f77", staticData) + tlv("06", hex("2a8648ce3d040302"))
        val signature = sign("SHA256withECDSA", sceKeys.private, signed)
        // Byte 4 is the second letter of "SCE-SAMPLE", because tag 5f71 takes two bytes and its
        // length one, so "C" becomes "X" while every length stays valid.
        if (tamper) signed[4] = 'X'.code.toByte()
        // The outer 7f70 holds the signed fields, the 5f78 signature and the certificate, in that
        // order.
        return tlv("7f70", signed, tlv("5f78", signature), certificate)
    }

    @Test
    fun moticsBarcodeGivesInnerTicketsEntitlement() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val ticket = container().readBarcodeTicketData(context)
        assertEquals(TicketStatusLevel.VALID, ticket.status.ticketstatus)
        assertEquals("Erika Mustermann", (ticket.entitlements.single() as ParsedEntitlement).passengerName)

        // Same container, but the inner barcode is bound to another SCE id than the certificate's,
        // which gives MOTICSERROR instead of VALID.
        val boundToOtherSce = container(staticData = staticBarcode(hex("00000000000001"))).readBarcodeTicketData(context)
        assertEquals(TicketStatusLevel.MOTICSERROR, boundToOtherSce.status.ticketstatus)
    }

    @Test
    fun freshSignedContainerGivesSceIdAndEntitlement() {
        val result = verifier.verifyAuthenticationDataByTimestamp(container())
        assertArrayEquals(sceId, result.sceId)
        // The difference is timestamp minus now, so a fresh container gives 0, or slightly less as
        // the clock moves on during the call.
        assertTrue(result.timeDifferenceInSeconds in -2..0)
        // The challenge variant returns the SCE id when the container's 5f74 value is among the
        // given challenges.
        assertArrayEquals(sceId, verifier.verifyAuthenticationDataByChallenge(container(challenge = hex("c0ffee")), arrayOf(hex("c0ffee"))))

        val barcode = staticBarcode()
        val entitlement = verifier.verifySignatureStaticEntitlementData(barcode).entitlementData
        // the SAM-signed ticket data: 106 recovered bytes (ticket number first) and the 9a remainder
        assertEquals(12345678, BigInteger(1, entitlement.copyOf(4)).toInt())
        assertArrayEquals(barcode.copyOfRange(REMAINDER, REMAINDER + 15), entitlement.copyOfRange(106, 121))
    }

    @Test
    fun oldTimestampIsReportedAsNegativeDifference() {
        val result = verifier.verifyAuthenticationDataByTimestamp(container(secondsAgo = 3600))
        // An hour-old timestamp gives about -3600; the range leaves a couple of seconds either way
        // for the clock and rounding.
        assertTrue(result.timeDifferenceInSeconds in -3602..-3599)
    }

    @Test
    fun brokenContainerIsRefusedWithReason() {
        assertMessage("Signature verification failed: Signature incorrect") { verifier.verifyAuthenticationDataByTimestamp(container(tamper = true)) }
        assertMessage(MoticsSceInvalidDataException.CHALLENGE_INCORRECT) {
            verifier.verifyAuthenticationDataByChallenge(container(challenge = hex("c0ffee")), arrayOf(hex("bad0")))
        }
        // Byte 1 is the second byte of the outer tag, so 7f70 turns into 7f71 and the bytes no
        // longer parse as a container.
        val wrongTag = container().also { it[1] = 0x71 }
        assertThrows(MoticsAsn1VerificationException::class.java) { verifier.verifyAuthenticationDataByTimestamp(wrongTag) }
    }

    @Test
    fun wrongSceCertificateIsRefusedWithReason() {
        assertMessage(MoticsSceInvalidDataException.CERT_VERIFY_FAIL_SIGNATURE_INCORRECT) {
            verifier.verifyAuthenticationDataByTimestamp(container(certificate = sceCertificate(subCa = "ec_test")))
        }
        assertMessage(MoticsSceInvalidDataException.CERT_VERIFY_FAIL_KEY_NOT_FOUND) {
            verifier.verifyAuthenticationDataByTimestamp(container(certificate = sceCertificate(reference = "SAMPLE02")))
        }
        assertMessage(MoticsSceInvalidDataException.CERT_VERIFY_FAIL_CERT_EXPIRED) {
            verifier.verifyAuthenticationDataByTimestamp(container(certificate = sceCertificate(expiry = "20200102")))
        }
        assertMessage(MoticsSceInvalidDataException.CERT_VERIFY_FAIL_ALGO_NOT_SUPPORTED) {
            verifier.verifyAuthenticationDataByTimestamp(container(certificate = sceCertificate(algorithm = "2a86")))
        }
    }

    @Test
    fun wrongStaticEntitlementIsRefusedWithReason() {
        val barcode = staticBarcode()
        // Copies the valid barcode with one byte replaced, so each case below changes exactly one
        // thing.
        fun changed(index: Int, value: Int) = barcode.copyOf().also { it[index] = value.toByte() }
        assertMessage(MoticsStaticEntitlementException.ENTITLEMENT_DATA_INCORRECT) {
            // Changing the first byte of the 9a remainder, which the entitlement data contains,
            // gives ENTITLEMENT_DATA_INCORRECT.
            verifier.verifySignatureStaticEntitlementData(changed(REMAINDER, barcode[REMAINDER] + 1))
        }
        // Setting the barcode's last byte to 2 leaves the verifier without a sub-CA key for it.
        assertMessage(MoticsStaticEntitlementException.SUB_CA_NOT_FOUND) { verifier.verifySignatureStaticEntitlementData(changed(barcode.size - 1, 2)) }
        // a byte of the SAM certificate's signature (5f37, before 5f38 and the CA reference)
        assertMessage(MoticsStaticEntitlementException.SAM_VERIFICATION) {
            verifier.verifySignatureStaticEntitlementData(changed(barcode.size - 100, barcode[barcode.size - 100] + 1))
        }
    }

    private fun assertMessage(message: String, call: () -> Unit) {
        // Any Exception type passes, but the message must match exactly, and a call that throws
        // nothing fails the test.
        assertEquals(message, assertThrows(Exception::class.java) { call() }.message)
    }

    companion object {
        /** Where the 9a remainder starts in a static barcode: after 9e 81 80, 128 bytes, 9a and its length. */
        const val REMAINDER = 3 + 128 + 2

        /**
         * Two hex digits per byte, read by position; an odd trailing digit is dropped.
         */
        fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        /**
         * Fixed-width unsigned big-endian. toByteArray may add a leading sign byte or give fewer
         * bytes, so the last size bytes are kept and zeros fill the front. For example, 3000000000
         * gives 00 b2 d0 5e 00, which is trimmed to b2 d0 5e 00.
         */
        fun bytes(n: BigInteger, size: Int): ByteArray = n.toByteArray().takeLast(size).toByteArray().let { ByteArray(size - it.size) + it }

        /**
         * Concatenates the parts and puts the hex tag and a BER definite length in front: short
         * form below 128, 81 plus one byte below 256, otherwise 82 plus two big-endian bytes. For
         * example, a 200-byte value gets 81 c8 and a 300-byte one gets 82 01 2c.
         */
        fun tlv(tag: String, vararg parts: ByteArray): ByteArray {
            val value = parts.fold(ByteArray(0)) { all, part -> all + part }
            val n = value.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return hex(tag) + length + value
        }

        /**
         * Signs the data with the named JCA algorithm in one pass; ECDSA signatures differ from
         * run to run, so tests never compare them as fixed bytes.
         */
        fun sign(algorithm: String, key: PrivateKey, data: ByteArray): ByteArray =
            Signature.getInstance(algorithm).run { initSign(key); update(data); sign() }
    }
}
