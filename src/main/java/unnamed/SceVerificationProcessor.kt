/*
 * Verifies two kinds of signed data: copy protection containers, which are parsed into an ASN.1
 * sequence, and static entitlement blobs laid out as 9e, 9a and 7f21 elements. Both container
 * entry points parse the container and check a freshness input. That input is either a random-data
 * object matched against the caller's challenges or a timestamp turned into a clock difference.
 * Both then pass the same sequence to verifySceSequence, which checks the trailing certificate
 * against a sub-CA EC key and the authentication objects against the certificate's own key. The
 * entitlement path chains RSA public-key recoveries, each checked with a SHA-1 hash, and the
 * constructor's environment selects production or test key tables in both paths.
 */
package unnamed

import de.cydenor.etmoverification.api.EntitlementVerificationResult
import de.cydenor.etmoverification.api.MoticsVerification
import de.cydenor.etmoverification.api.MoticsVerificationEnvironment
import de.cydenor.etmoverification.api.TimestampVerificationResult
import de.cydenor.etmoverification.api.error.MoticsAsn1VerificationException
import de.cydenor.etmoverification.api.error.MoticsSceInvalidDataException
import de.cydenor.etmoverification.api.error.MoticsSceMissingDataException
import de.cydenor.etmoverification.api.error.MoticsSequenceTagException
import de.cydenor.etmoverification.api.error.MoticsStaticEntitlementException

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DLApplicationSpecific
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.ECPointUtil

import java.io.IOException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECPublicKeySpec
import java.security.spec.RSAPublicKeySpec
import java.time.LocalDate

import javax.crypto.Cipher

internal class SceVerificationProcessor(environment: MoticsVerificationEnvironment) : MoticsVerification {
    /**
     * Both parsers are shared objects, not per-instance state; sequenceExtractor is the same
     * object the timestamp method calls directly as Asn1SequenceExtractor.
     */
    val containerParser = CopyProtectionContainerValidator
    val sequenceExtractor = Asn1SequenceExtractor
    /**
     * Supplies the environment, the two skip flags and getFirstSequence that verifySceSequence
     * reads.
     */
    val certificateHandler =
        CertificateVerifier(environment)
    /**
     * Supplies the environment, cryptoHelper and samExtractor that the static entitlement path
     * reads.
     */
    val staticEntitlementHandler =
        VerificationContext(environment)

    /**
     * Returns a fixed string; nothing is computed.
     */
    override fun getLibraryVersion() = "1.0.0-183"

    @Throws(
        MoticsAsn1VerificationException::class, MoticsSceInvalidDataException::class,
        MoticsSceMissingDataException::class, MoticsSequenceTagException::class, IOException::class
    )
    override fun verifyAuthenticationDataByChallenge(
        eticoreCopyProtectionContainer: ByteArray, validChallenges: Array<ByteArray>
    ): ByteArray {
        // An empty challenge list is rejected before the container is parsed, so no parsing errors
        // can surface for that input.
        if (validChallenges.isEmpty()) {
            throw MoticsSceMissingDataException("Array of valid challenges is empty")
        }

        // The flattened sequence is used here for the random-data lookup and is then passed whole
        // to verifySceSequence.
        val copyProtectionContainerFlat = containerParser.extractSequence(eticoreCopyProtectionContainer)
        // Look up the random data object (tag 116); a missing or malformed object yields null
        val randomDataObject = try {
            // The inner catch turns any lookup or cast failure into MoticsSequenceTagException,
            // and the outer catch turns that into null, so every failure ends up as the
            // missing-RandomData error below.
            try {
                val element = copyProtectionContainerFlat.firstOrNull {
                    val primitive = it.toASN1Primitive()
                    primitive is DLApplicationSpecific && primitive.applicationTag == AsnTag.RANDOM_DATA.tag
                } ?: throw MoticsSequenceTagException("Tag 116 not found in sequence")
                element.toASN1Primitive() as DLApplicationSpecific
            } catch (e: Exception) {
                throw MoticsSequenceTagException(e.message)
            }
        } catch (e: MoticsSequenceTagException) {
            null
        }
        val randomData = randomDataObject?.contents
            ?: throw MoticsSceMissingDataException("Required RandomData missing")

        // Challenges are compared byte for byte, and the first match triggers full signature
        // verification. Signatures are never checked when no challenge matches.
        for (challenge in validChallenges) {
            if (challenge.contentEquals(randomData)) {
                return verifySceSequence(copyProtectionContainerFlat)
            }
        }
        throw MoticsSceInvalidDataException("Challenge incorrect")
    }

    @Throws(
        MoticsAsn1VerificationException::class, MoticsSceInvalidDataException::class,
        MoticsSceMissingDataException::class, MoticsSequenceTagException::class, IOException::class
    )
    override fun verifyAuthenticationDataByTimestamp(
        eticoreCopyProtectionContainer: ByteArray
    ): TimestampVerificationResult {
        // Parsing happens before the timestamp lookup, so a malformed container fails before the
        // missing-timestamp check.
        val copyProtectionContainerFlat = containerParser.extractSequence(eticoreCopyProtectionContainer)

        // The timestamp bytes are read as one unsigned big-endian number of seconds and scaled to
        // milliseconds. For example, contents 00 00 00 3C give hex "0000003c", which is 60 seconds
        // or 60000 ms.
        val timestamp: Long =
            Asn1SequenceExtractor.getTimestamp(copyProtectionContainerFlat)
                ?.contents
                ?.toHexString()
                ?.toLong(16)
                ?.times(1000)
                ?: throw MoticsSceMissingDataException("Required Timestamp missing")

        // The correction value is read as a signed 16-bit number and added to the timestamp
        val timestampMillis =
            Asn1SequenceExtractor.getTimestampCorrection(copyProtectionContainerFlat)
                ?.contents
                ?.toHexString()?.toLong(16)?.toShort()?.let { timestamp + it } ?: timestamp

        val timestampComparisonMillis = System.currentTimeMillis()

        // A positive delta means the container time is ahead of the local clock. Integer division
        // truncates toward zero, so -1500 ms becomes -1 second.
        val deltaMillis = timestampMillis - timestampComparisonMillis
        val deltaSeconds = deltaMillis / 1000

        // We have an int in the TimestampVerificationResult for the time difference in seconds, so make sure we
        // aren't 'overflowing' the result.
        val deltaSecondsInt = when {
            deltaSeconds < Int.MIN_VALUE -> Int.MIN_VALUE
            deltaSeconds > Int.MAX_VALUE -> Int.MAX_VALUE
            else -> deltaSeconds.toInt()
        }

        // The clock difference is only reported. A stale or future timestamp is not rejected here;
        // that decision is left to the caller.
        return TimestampVerificationResult(
            verifySceSequence(copyProtectionContainerFlat), deltaSecondsInt
        )
    }

    @Throws(
        MoticsSceInvalidDataException::class, MoticsSceMissingDataException::class,
        MoticsSequenceTagException::class, IOException::class
    )
    /**
     * Checks the last element as a certificate, then checks the signature over the authentication
     * objects with the certificate's key, and returns the SCE id taken from the certificate. Each
     * stage throws on failure, so a returned value means both checks passed unless the handler's
     * skip flags turned off the certificate-signature or date checks.
     */
    fun verifySceSequence(sequence: ASN1Sequence): ByteArray {
        if (sequence.size() == 0) {
            throw MoticsSceMissingDataException("Required certificate missing")
        }

        val last = sequence.last().toASN1Primitive()
        val lastBytes = last.encoded

        // The last element's encoding must begin with the 7f21 application tag. Any other trailing
        // element is reported as a missing certificate.
        if (!lastBytes.toHexString().startsWith("7f21")) {
            throw MoticsSceMissingDataException("Required certificate missing")
        }

        last as DLApplicationSpecific
        val certificateBody = certificateHandler
            .getFirstSequence(last.getObject(BERTags.SEQUENCE) as ASN1Sequence)
        // The SCE id is the contents of the certificate body's first element with its first three
        // bytes removed; for example, 10 bytes of contents leave a 7-byte id.
        val sceId = certificateBody.getObjectAt(0).let {
            (it as DLApplicationSpecific).contents
        }.let {
            it.copyOfRange(3, it.size)
        }

        // Certificate fields are read by position: 1 is the effective date, 2 the expiration date,
        // 3 the authority reference, 4 the public key template and 5 the signature algorithm.
        val mainCertSequence = last.getObject(BERTags.SEQUENCE) as ASN1Sequence
        val certificate = certificateHandler.getFirstSequence(mainCertSequence)
        if (!certificateHandler.skipSignatureCheck) {
            val authorityReference = certificate.getObjectAt(3).let {
                (it as DLApplicationSpecific).contents
            }
            // The key-table lookup key is the first byte in hex followed by the remaining bytes as
            // UTF-8. For example, 0x01 followed by "AB" gives "01AB".
            val authorityReferenceHead = byteArrayOf(authorityReference.first()).toHexString()
            val authorityReferenceName =
                String(authorityReference.copyOfRange(1, authorityReference.size), charset("UTF-8"))
            val strCertAlgorithm = certificate.getObjectAt(5).let {
                it.toASN1Primitive().encoded
            }.let {
                // An OID that is not in the table yields null. That null fails the SHA384withECDSA
                // check below and is reported as an unsupported algorithm.
                CertificateVerifier.signatureAlgorithms[it.extractTagValue("06")!!.toHexString()]
            }
            val pukMoticsSubCaIdentifier = "$authorityReferenceHead$authorityReferenceName"
            val encodedSubCaKey =
                if (certificateHandler.environment == MoticsVerificationEnvironment.PROD) PublicKeyParser.ecSubCaKeysProd[pukMoticsSubCaIdentifier]
                else PublicKeyParser.ecSubCaKeysTest[pukMoticsSubCaIdentifier]
            // The key is looked up before the algorithm is checked, so an unknown key is reported
            // even when the algorithm would also be rejected.
            val key = PublicKeyParser.INSTANCE.parseEcPublicKey(encodedSubCaKey)
                ?: throw MoticsSceInvalidDataException("Certificate verification failed: Referenced key not found")
            if (strCertAlgorithm != "SHA384withECDSA")
                throw MoticsSceInvalidDataException("Certificate verification failed: Algorithm not supported")

            val certTbsData = mainCertSequence.getObjectAt(0).toASN1Primitive().encoded
            val certSignature =
                (mainCertSequence.getObjectAt(1).toASN1Primitive() as DLApplicationSpecific).contents

            // Any exception during verification, such as a malformed signature encoding, counts as
            // an invalid signature rather than escaping.
            val signatureValid = try {
                val verifier = Signature.getInstance(strCertAlgorithm)
                verifier.initVerify(key)
                verifier.update(certTbsData)
                verifier.verify(certSignature)
            } catch (e: Exception) {
                false
            }

            if (!signatureValid)
                throw MoticsSceInvalidDataException("Certificate verification failed: Signature incorrect")
        }

        if (!certificateHandler.skipDateChecks) {
            val now = LocalDate.now()
            val expirationDateBCD = certificate.getObjectAt(2).let {
                (it as DLApplicationSpecific).contents
            }
            // isAfter is strict, so the certificate is still accepted on its expiration day.
            // Likewise, isBefore lets it be used on its effective day.
            if (now.isAfter(expirationDateBCD.toHexString().parseDate()))
                throw MoticsSceInvalidDataException("Certificate verification failed: Certificate expired")

            val effectiveDateBCD = certificate.getObjectAt(1).let {
                (it as DLApplicationSpecific).contents
            }
            if (now.isBefore(effectiveDateBCD.toHexString().parseDate()))
                throw MoticsSceInvalidDataException("Certificate verification failed: Certificate not yet valid")
        }

        val publicKeyTemplate = certificate.getObjectAt(4)
        // The template holds the curve OID at position 0 and the public point under tag 86 at
        // position 1.
        val publicKeyTemplateSequence = (publicKeyTemplate as DLApplicationSpecific).getObject(BERTags.SEQUENCE) as ASN1Sequence
        val curveOid = publicKeyTemplateSequence.getObjectAt(0).toASN1Primitive().encoded.extractTagValue("06")!!
        val publicPointObject = publicKeyTemplateSequence.getObjectAt(1).toASN1Primitive().encoded
        val publicPoint = publicPointObject.extractTagValue("86")!!

        val pukParameter = PublicKeyInfo(curveOid, publicPoint)
        // This lookup only checks that the object is present and reads its algorithm OID. The same
        // object is fetched again below to be signed.
        val authenticationData = sequenceExtractor.getSignatureAlgorithmId(sequence)
            ?: throw MoticsSceMissingDataException("Required authentication data objects missing")

        val signatureAlgorithmOid =
            authenticationData.encoded.extractTagValue("06")?.toHexString()

        // The identifier is required: unlike the SCE id and application-data lookups, a failure
        // here is not caught and propagates.
        val identifier = sequenceExtractor.getObjectWithTag(AsnTag.IDENTIFIER.tag, sequence)
        val identifierExtension = sequenceExtractor.getIdentifierExtension(sequence)
        val sceIdObject = try {
            sequenceExtractor.getObjectWithTag(AsnTag.SCE_ID.tag, sequence)
        } catch (e: MoticsSequenceTagException) {
            null
        }
        val randomData = sequenceExtractor.getRandomData(sequence)
        val timestamp = sequenceExtractor.getTimestamp(sequence)
        val timestampCorrection = sequenceExtractor.getTimestampCorrection(sequence)
        val applicationData = try {
            sequenceExtractor.getObjectWithTag(AsnTag.APPLICATION_DATA.tag, sequence)
        } catch (e: MoticsSequenceTagException) {
            null
        }
        val signatureAlgorithmId = sequenceExtractor.getSignatureAlgorithmId(sequence)

        // The signed data is these encodings joined in this fixed order. An absent optional object
        // adds nothing, so a changed order or a missing required piece makes verification fail.
        val concatenated = identifier.encoded +
            (identifierExtension?.encoded ?: byteArrayOf()) +
            (sceIdObject?.encoded ?: byteArrayOf()) +
            (randomData?.encoded ?: byteArrayOf()) +
            (timestamp?.encoded ?: byteArrayOf()) +
            (timestampCorrection?.encoded ?: byteArrayOf()) +
            (applicationData?.encoded ?: byteArrayOf()) +
            (signatureAlgorithmId?.encoded ?: byteArrayOf())

        // A missing signature object is reported as missing authentication data, not as a tag
        // error.
        val signature = try {
            sequenceExtractor.getObjectWithTag(AsnTag.SIGNATURE.tag, sequence).contents
        } catch (e: MoticsSequenceTagException) {
            throw MoticsSceMissingDataException("Required authentication data objects missing")
        }

        val algorithmString =
            SignatureOids.algorithms[signatureAlgorithmOid] ?: throw MoticsSceInvalidDataException(
                "Signature verification failed: Algorithm not supported"
            )
        // The curve name is found by the hex of the OID. An unknown curve is rejected before any
        // key is built.
        val curveParameter = PublicKeyInfo.curveNames[pukParameter.pukCurveOID.toHexString()] ?: throw MoticsSceInvalidDataException(
            "Signature verification failed: Curve parameters not supported"
        )

        // Create the EC public key from the named curve and the encoded public point
        val certificatePublicKey: PublicKey? = try {
            // Any failure to build the key leads to null, which is reported below as an incorrect
            // signature rather than as a key error.
            val curveSpec = ECNamedCurveTable.getParameterSpec(curveParameter)
            val curve = EC5Util.convertCurve(curveSpec.curve, curveSpec.seed)
            val point = ECPointUtil.decodePoint(curve, pukParameter.publicKey)
            val parameterSpec = EC5Util.convertSpec(curve, curveSpec)
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, parameterSpec))
        } catch (e: Exception) {
            null
        }

        // The && stops at a null key, so the verifier is never called without one.
        val signatureValid = certificatePublicKey != null && try {
            val verifier = Signature.getInstance(algorithmString)
            verifier.initVerify(certificatePublicKey)
            verifier.update(concatenated)
            verifier.verify(signature)
        } catch (e: Exception) {
            false
        }

        if (!signatureValid) {
            throw MoticsSceInvalidDataException("Signature verification failed: Signature incorrect")
        }

        return sceId
    }

    /**
     * Checks two nested signatures. A sub-CA RSA key recovers the SAM certificate, and the SAM key
     * taken from it recovers the entitlement signature. Each recovered block carries a 20-byte
     * SHA-1 hash that must match the rebuilt data.
     */
    override fun verifySignatureStaticEntitlementData(signedStaticEntitlementData: ByteArray): EntitlementVerificationResult {
        if (signedStaticEntitlementData.isEmpty()) {
            throw MoticsStaticEntitlementException("Signature verification failed: Static Entitlement Data is empty")
        }

        // Skip the 9e and 9a sections to reach the SAM container
        val signatureElement = signedStaticEntitlementData.extractTagValue("9e", true)
            ?: throw MoticsStaticEntitlementException("Signature verification failed: Unknown Static Entitlement Data Format")
        // With true, the returned element's size is the number of bytes skipped. The data must
        // therefore begin with the 9e element, then the 9a element, then the 7f21 container.
        val dataAfterSignature =
            signedStaticEntitlementData.copyOfRange(signatureElement.size, signedStaticEntitlementData.size)
        val entitlementElement = dataAfterSignature.extractTagValue("9a", true)
            ?: throw MoticsStaticEntitlementException("Signature verification failed: Unknown Static Entitlement Data Format")

        val dataAfterEntitlement =
            dataAfterSignature.copyOfRange(entitlementElement.size, dataAfterSignature.size)

        // SAM container (tag 7f21) holding the SAM certificate and the remainder data
        val samContainerSequence = try {
            val samContainer = ASN1InputStream(dataAfterEntitlement.extractTagValue("7f21", true)).readObject()
            (samContainer as DLApplicationSpecific).getObject(BERTags.SEQUENCE) as ASN1Sequence
        } catch (e: Exception) {
            throw MoticsStaticEntitlementException("Signature verification failed: Unknown Static Entitlement Data Format")
        }
        // The container's first object is the signed SAM certificate, and its second object holds
        // the key bytes that did not fit inside it.
        val certificateData =
            (samContainerSequence.getObjectAt(0).toASN1Primitive() as DLApplicationSpecific).contents
        val samKeyRemainderObject = (samContainerSequence.getObjectAt(1).toASN1Primitive() as DLApplicationSpecific)

        val caReference = try {
            signedStaticEntitlementData.takeLast(10).toByteArray()
        } catch (e: Exception) {
            throw MoticsStaticEntitlementException("Signature verification failed: Unknown Static Entitlement Data Format")
        }

        // The last three bytes of the data, in hex, select the sub-CA key; for example, a blob
        // ending 12 34 56 uses "123456". The environment picks the table.
        val relevantBytes = caReference.takeLast(3).toByteArray().toHexString()

        val key = PublicKeyParser.INSTANCE.parseRsaPublicKey(
            if (staticEntitlementHandler.environment == MoticsVerificationEnvironment.PROD)
                PublicKeyParser.rsaSubCaKeysProd[relevantBytes]
            else
                PublicKeyParser.rsaSubCaKeysTest[relevantBytes]
        ) ?: throw MoticsStaticEntitlementException(
            "Signature verification failed: Referenced key not found"
        )

        // Recover the SAM certificate with the referenced public key
        val decryptedCertificateData = staticEntitlementHandler.cryptoHelper?.encrypt(
            key, certificateData, "RSA/ECB/NoPadding"
        ) ?: throw MoticsStaticEntitlementException(
            "Signature verification failed: SAM Certificate incorrect"
        )

        staticEntitlementHandler.samExtractor.validateFormat(decryptedCertificateData)

        // The first and last bytes are dropped before the block is split, and validateFormat must
        // have accepted the block first.
        val signedBlock = decryptedCertificateData.drop(1).toByteArray().dropLast(1).toByteArray()
        val samKeyRemainder = samKeyRemainderObject.contents
            ?: throw MoticsStaticEntitlementException(
                "Signature verification failed: SAM Certificate incorrect"
            )

        // Combine data and calculate hash
        val concatenatedData = try {
            // The signed block minus its trailing 20-byte hash, joined with the remainder bytes,
            // rebuilds the SAM certificate data that the hash covers.
            signedBlock.dropLast(20).toByteArray() + samKeyRemainder
        } catch (e: Exception) {
            throw MoticsStaticEntitlementException(
                "Signature verification failed: SAM Certificate incorrect"
            )
        }

        // emd3 is the hex of bytes 28 to 31 of the rebuilt certificate data. It is taken only when
        // at least 32 bytes exist and is otherwise null.
        val emd3 = if (concatenatedData.size >= 32) {
            concatenatedData.drop(28).take(4).toByteArray().toHexString()
        } else {
            null
        }

        val dataSignedBlock = staticEntitlementHandler.samExtractor.extractSignature(signedBlock)
        // A mismatch is thrown inside the try and caught by the catch, so a mismatch and a digest
        // failure give the same message.
        try {
            val hash = MessageDigest.getInstance("SHA-1").digest(concatenatedData)
            if (!hash.contentEquals(dataSignedBlock)) {
                throw MoticsStaticEntitlementException(
                    "Signature verification failed: SAM Signature incorrect"
                )
            }
        } catch (e: Exception) {
            throw MoticsStaticEntitlementException(
                "Signature verification failed: SAM Signature incorrect"
            )
        }

        // Public exponent (last 4 bytes) and modulus of the SAM key
        val exponent = concatenatedData.takeLast(4).toByteArray()

        // The modulus is everything after the first 39 bytes except the last 4 exponent bytes. For
        // example, 300 bytes give a modulus of bytes 39 to 295, which is 257 bytes. Both parts are
        // read as positive hex numbers.
        val modulusBytes = concatenatedData.takeLast(concatenatedData.size - 39).dropLast(4).toByteArray()
        val modulus = modulusBytes.toHexString()
        val exp = exponent.toHexString()
        val publicKey = try {
            val spec = RSAPublicKeySpec(BigInteger(modulus, 16), BigInteger(exp, 16))
            val kf = KeyFactory.getInstance("RSA")
            kf.generatePublic(spec)
        } catch (e: Exception) {
            null
        }

        if (publicKey == null) {
            throw MoticsStaticEntitlementException(
                "Signature verification failed: SAM Certificate incorrect"
            )
        }


        // Second Signature data decryption
        val signatureData2 = signedStaticEntitlementData.extractTagValue("9e", false)
            ?: throw MoticsStaticEntitlementException(
                "Signature verification failed: Unknown Static Entitlement Data Format"
            )
        val entitlementData = dataAfterSignature.extractTagValue("9a", false)
            ?: throw MoticsStaticEntitlementException(
                "Signature verification failed: Unknown Static Entitlement Data Format"
            )

        // As before, the public operation with no padding recovers the block signed with the SAM
        // key. Any failure becomes an incorrect-SAM-signature error.
        val decryptedSignatureData = try {
            Cipher.getInstance("RSA/ECB/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, publicKey)
            }.doFinal(signatureData2)
        } catch (e: Exception) {
            null
        } ?: throw MoticsStaticEntitlementException(
            "Signature verification failed: SAM Signature incorrect"
        )

        val samExtractor = staticEntitlementHandler.samExtractor
        samExtractor.validateFormat(decryptedSignatureData)

        // As with the certificate, the first and last bytes are dropped, and the trailing 20 bytes
        // are the expected hash.
        val unwrapped = decryptedSignatureData.drop(1).toByteArray().dropLast(1).toByteArray()
        val dataSignedBlock2 = samExtractor.extractSignature(unwrapped)

        val entitlementDataMinusDataSignedBlock2 =
            try {
                unwrapped.dropLast(20).toByteArray()
            } catch (e: Exception) {
                throw MoticsStaticEntitlementException(
                    "Signature verification failed: SAM Certificate incorrect"
                )
            }

        // The recovered prefix followed by the 9a entitlement value forms the data whose hash must
        // match. This same data is returned as the result.
        val emd = entitlementDataMinusDataSignedBlock2 + entitlementData

        try {
            val hash = MessageDigest.getInstance("SHA-1").digest(emd)

            if (!hash.contentEquals(dataSignedBlock2)) {
                throw MoticsStaticEntitlementException(
                    "Signature verification failed: Entitlement Data incorrect"
                )
            }
        } catch (e: Exception) {
            throw MoticsStaticEntitlementException(
                "Signature verification failed: Entitlement Data incorrect"
            )
        }
        // emd comes from the entitlement signature, while emd3 comes from the SAM certificate data
        // computed earlier.
        return EntitlementVerificationResult(
            emd, emd3
        )
    }
}
