/*
 * Empty singleton whose nested Holder exposes that same object as instance.
 */
package unnamed

object ConstantsHolder {
    object Holder {
        val instance = ConstantsHolder
    }
}
