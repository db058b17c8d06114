package unnamed

/**
 * Signature algorithm OIDs, as lowercase hex of their content bytes, to their JCA names.
 */
object SignatureOids {
    val algorithms = mapOf(
        "2a8648ce3d040302" to "SHA256withECDSA",
        "2a8648ce3d040303" to "SHA384withECDSA",
        "2a8648ce3d040304" to "SHA512withECDSA"
    )
}
