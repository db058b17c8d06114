package unnamed

import de.cydenor.etmoverification.api.MoticsVerificationEnvironment

import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DLApplicationSpecific

/**
 * Settings and helpers for checking an SCE certificate. Both checks always run.
 */
class CertificateVerifier(val environment: MoticsVerificationEnvironment) {
    val skipSignatureCheck = false
    val skipDateChecks = false

    // The first object of a certificate (its body) read as a sequence of its fields
    fun getFirstSequence(sequence: ASN1Sequence): ASN1Sequence =
        (sequence.getObjectAt(0).toASN1Primitive() as DLApplicationSpecific).getObject(BERTags.SEQUENCE) as ASN1Sequence

    companion object {
        val signatureAlgorithms = SignatureOids.algorithms
    }
}
