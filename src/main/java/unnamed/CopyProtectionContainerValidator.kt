/*
 * Reads an ASN.1 container from raw bytes, unwraps its application-specific outer object and
 * returns the SEQUENCE inside it after checking the tag and, when present, the version. Exceptions
 * raised inside the try block, such as failed casts, parse errors or overflows, are logged as a
 * warning and end in the generic "Unknown Data Format" exception.
 */
package unnamed

import de.cydenor.etmoverification.api.error.MoticsAsn1VerificationException
import de.cydenor.etmoverification.api.error.MoticsSequenceTagException
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DLApplicationSpecific

object CopyProtectionContainerValidator {

    // Parses the CopyProtectionContainer, checks its main tag and version length and returns the inner sequence
    @Throws(MoticsAsn1VerificationException::class)
    fun extractSequence(
        eticoreCopyProtectionContainer: ByteArray
    ): ASN1Sequence {
        try {
            val parser = ASN1InputStream(eticoreCopyProtectionContainer)
            // Empty input or an outer object of another type makes this cast throw, and the catch
            // below turns that into the generic error.
            val applicationSpecific = parser.readObject() as DLApplicationSpecific
            // the main container must carry application tag 0x70
            if (applicationSpecific.applicationTag != AsnTag.SEQUENCE.tag) {
                throw MoticsSequenceTagException("Incorrect main sequence tag")
            }
            val sequence: ASN1Sequence = applicationSpecific.getObject(BERTags.SEQUENCE) as ASN1Sequence
            val identifierField = Asn1SequenceExtractor.getAsn1Identifier(sequence)
            val identifier: String = String(identifierField.contents, Charsets.UTF_8)
            Logger.d("CopyProtectionContainerValidator", "identifier: $identifier")
            // A null version skips the check. Otherwise the version bytes are read as hex and must
            // give a six-digit decimal: 01 86 A0 gives 100000 and passes, while 00 FF gives 255
            // and fails.
            Asn1SequenceExtractor.getVersion(sequence)?.let { version ->
                version.contents.toHexString().toInt(16).let { v ->
                    if (v.toString().length != 6) {
                        throw MoticsAsn1VerificationException("Version length not correct")
                    }
                    Logger.d("CopyProtectionContainerValidator", "version: $v")
                    return sequence
                }
            }
            return sequence
        } catch (e: Exception) {
            Logger.w("CopyProtectionContainerValidator", e.message ?: e.toString())
        }

        throw MoticsAsn1VerificationException("Unknown Data Format")
    }

    object Holder {
        val instance = CopyProtectionContainerValidator
    }
}
