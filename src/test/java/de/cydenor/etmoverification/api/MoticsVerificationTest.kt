package de.cydenor.etmoverification.api

import de.cydenor.etmoverification.api.error.MoticsAsn1VerificationException
import de.cydenor.etmoverification.api.error.MoticsSceInvalidDataException
import de.cydenor.etmoverification.api.error.MoticsStaticEntitlementException

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.signers.ISO9796d2Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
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
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Properties

/** Motics containers made here, signed with the sample sub-CA keys (their private halves are test data). */
@RunWith(RobolectricTestRunner::class)
class MoticsVerificationTest {
    private val verifier = MoticsVerificationFactory.getMoticsVerification(MoticsVerificationEnvironment.PROD)
    private val sampleKeys = Properties().apply {
        MoticsVerificationTest::class.java.getResourceAsStream("/motics-sample-keys.properties").use { load(it) }
    }
    private val sceKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val samKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val sceId = hex("0a0b0c0d0e0f10")
    private val ticketData = ByteArray(120) { it.toByte() }

    private fun sampleKey(name: String): PrivateKey =
        KeyFactory.getInstance(if (name.startsWith("ec")) "EC" else "RSA")
            .generatePrivate(PKCS8EncodedKeySpec(hex(sampleKeys.getProperty(name))))

    /** VDV-KA static barcode: the SAM certificate signed by the sub-CA, the data by the SAM (ISO 9796-2). */
    private fun staticBarcode(subCa: String = "rsa_prod", caId: String = "110001", shown: ByteArray = ticketData): ByteArray {
        val sam = samKeys.public as RSAPublicKey
        val samMessage = ByteArray(28) + hex("0a0b0c0d") + ByteArray(7) + bytes(sam.modulus, 128) + bytes(sam.publicExponent, 4)
        return tlv("9e", iso9796(samKeys.private, ticketData)) + tlv("9a", shown.copyOfRange(106, shown.size)) +
            tlv("7f21", tlv("5f37", iso9796(sampleKey(subCa), samMessage)), tlv("5f38", samMessage.copyOfRange(170, 171))) +
            tlv("42", "SMPCA".toByteArray() + hex(caId))
    }

    private fun sceCertificate(subCa: String = "ec_prod", reference: String = "SAMPLE01", expiry: String = "20991231"): ByteArray {
        val point = SubjectPublicKeyInfo.getInstance(sceKeys.public.encoded).publicKeyData.bytes
        val body = tlv("7f4e",
            tlv("5f20", hex("000000") + sceId), tlv("5f25", hex("20200101")), tlv("5f24", hex(expiry)),
            tlv("42", hex("01") + reference.toByteArray()),
            tlv("7f49", tlv("06", hex("2a8648ce3d030107")), tlv("86", point)),
            tlv("06", hex("2a8648ce3d040303")))
        return tlv("7f21", body, tlv("5f37", sign("SHA384withECDSA", sampleKey(subCa), body)))
    }

    private fun container(
        secondsAgo: Long = 0, certificate: ByteArray = sceCertificate(), staticData: ByteArray = staticBarcode(),
        challenge: ByteArray? = null, tamper: Boolean = false
    ): ByteArray {
        val signed = tlv("5f71", "SCE-SAMPLE".toByteArray()) + tlv("5f72", hex("0186a0")) +
            (challenge?.let { tlv("5f74", it) } ?: ByteArray(0)) +
            tlv("5f75", bytes(BigInteger.valueOf(System.currentTimeMillis() / 1000 - secondsAgo), 4)) +
            tlv("5f76", hex("001e")) + tlv("5f77", staticData) + tlv("06", hex("2a8648ce3d040302"))
        val signature = sign("SHA256withECDSA", sceKeys.private, signed)
        if (tamper) signed[4] = 'X'.code.toByte()
        return tlv("7f70", signed, tlv("5f78", signature), certificate)
    }

    @Test
    fun freshSignedContainerGivesSceIdAndEntitlement() {
        val result = verifier.verifyAuthenticationDataByTimestamp(container())
        assertArrayEquals(sceId, result.sceId)
        assertTrue(result.timeDifferenceInSeconds in -2..0)
        assertArrayEquals(sceId, verifier.verifyAuthenticationDataByChallenge(container(challenge = hex("c0ffee")), arrayOf(hex("c0ffee"))))

        val entitlement = verifier.verifySignatureStaticEntitlementData(staticBarcode())
        assertArrayEquals(ticketData, entitlement.entitlementData)
        assertEquals("0a0b0c0d", entitlement.eov)
    }

    @Test
    fun oldTimestampIsReportedAsNegativeDifference() {
        val result = verifier.verifyAuthenticationDataByTimestamp(container(secondsAgo = 3600))
        assertTrue(result.timeDifferenceInSeconds in -3602..-3599)
    }

    @Test
    fun brokenContainerIsRefusedWithReason() {
        assertMessage("Signature verification failed: Signature incorrect") { verifier.verifyAuthenticationDataByTimestamp(container(tamper = true)) }
        assertMessage(MoticsSceInvalidDataException.CHALLENGE_INCORRECT) {
            verifier.verifyAuthenticationDataByChallenge(container(challenge = hex("c0ffee")), arrayOf(hex("bad0")))
        }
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
    }

    @Test
    fun wrongStaticEntitlementIsRefusedWithReason() {
        val altered = ticketData.copyOf().also { it[119] = 0 }
        assertMessage(MoticsStaticEntitlementException.ENTITLEMENT_DATA_INCORRECT) { verifier.verifySignatureStaticEntitlementData(staticBarcode(shown = altered)) }
        assertMessage(MoticsStaticEntitlementException.SUB_CA_NOT_FOUND) { verifier.verifySignatureStaticEntitlementData(staticBarcode(caId = "110002")) }
        assertMessage(MoticsStaticEntitlementException.SAM_VERIFICATION) { verifier.verifySignatureStaticEntitlementData(staticBarcode(subCa = "rsa_test")) }
    }

    private fun assertMessage(message: String, call: () -> Unit) {
        assertEquals(message, assertThrows(Exception::class.java) { call() }.message)
    }

    companion object {
        fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        fun bytes(n: BigInteger, size: Int): ByteArray = n.toByteArray().takeLast(size).toByteArray().let { ByteArray(size - it.size) + it }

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

        fun sign(algorithm: String, key: PrivateKey, data: ByteArray): ByteArray =
            Signature.getInstance(algorithm).run { initSign(key); update(data); sign() }

        fun iso9796(key: PrivateKey, message: ByteArray): ByteArray = ISO9796d2Signer(RSAEngine(), SHA1Digest(), true).run {
            init(true, PrivateKeyFactory.createKey(key.encoded))
            update(message, 0, message.size)
            generateSignature()
        }
    }
}
