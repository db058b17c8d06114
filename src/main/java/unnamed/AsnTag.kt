/*
 * Maps nine named elements to consecutive one-byte tag codes 0x70 to 0x78.
 */
package unnamed

enum class AsnTag(val tag: Int) {
    SEQUENCE(0x70),
    IDENTIFIER(0x71),
    VERSION(0x72),
    SCE_ID(0x73),
    RANDOM_DATA(0x74),
    TIMESTAMP(0x75),
    TIMEOFFSET(0x76),
    APPLICATION_DATA(0x77),
    SIGNATURE(0x78)
}
