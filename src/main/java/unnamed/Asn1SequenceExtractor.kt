package unnamed

import de.cydenor.etmoverification.api.error.MoticsSequenceTagException

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DLApplicationSpecific

/**
 * Finds the objects of the copy-protection sequence by their application tag (AsnTag). The
 * identifier is required; the others are optional and give null when absent. The signature
 * algorithm is the sequence's plain OBJECT IDENTIFIER.
 */
object Asn1SequenceExtractor {
    @Throws(MoticsSequenceTagException::class)
    fun getObjectWithTag(tag: Int, sequence: ASN1Sequence): DLApplicationSpecific =
        sequence.map { it.toASN1Primitive() }
            .firstOrNull { it is DLApplicationSpecific && it.applicationTag == tag } as DLApplicationSpecific?
            ?: throw MoticsSequenceTagException("Tag $tag not found in sequence")

    private fun getOptional(tag: AsnTag, sequence: ASN1Sequence): DLApplicationSpecific? =
        try {
            getObjectWithTag(tag.tag, sequence)
        } catch (e: MoticsSequenceTagException) {
            null
        }

    @Throws(MoticsSequenceTagException::class)
    fun getAsn1Identifier(sequence: ASN1Sequence) = getObjectWithTag(AsnTag.IDENTIFIER.tag, sequence)

    // The version follows the identifier and is signed as its extension
    fun getVersion(sequence: ASN1Sequence) = getOptional(AsnTag.VERSION, sequence)

    fun getIdentifierExtension(sequence: ASN1Sequence) = getOptional(AsnTag.VERSION, sequence)

    fun getRandomData(sequence: ASN1Sequence) = getOptional(AsnTag.RANDOM_DATA, sequence)

    fun getTimestamp(sequence: ASN1Sequence) = getOptional(AsnTag.TIMESTAMP, sequence)

    fun getTimestampCorrection(sequence: ASN1Sequence) = getOptional(AsnTag.TIMEOFFSET, sequence)

    fun getSignatureAlgorithmId(sequence: ASN1Sequence): ASN1ObjectIdentifier? =
        sequence.firstOrNull { it is ASN1ObjectIdentifier } as ASN1ObjectIdentifier?
}
