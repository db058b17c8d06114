/*
 * Encrypts bytes with a public key using a caller-named Cipher transformation; any exception, such
 * as an unknown transformation or unsuitable key, is logged and yields null.
 */
package unnamed

import java.security.PublicKey

import javax.crypto.Cipher

object CryptoHelper {

    fun encrypt(puk: PublicKey, data: ByteArray, transformation: String): ByteArray? {
        return try {
            Cipher.getInstance(transformation)
                .also { cipher ->
                    cipher.init(Cipher.ENCRYPT_MODE, puk)
                }.doFinal(data)
        } catch (e: Exception) {
            Logger.err("CryptoHelper", e.message ?: e.toString())
            return null
        }
    }
    object Holder {
        val instance = CryptoHelper
    }
}
