package de.lanbera.airiddriverandroid.crypto;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.RpcConnection;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**Encoder for an encrypted BLE connection based on a LTK exchanged "session" key*/
public class SessionCipher implements Crypter {

    /**Exchange a session key for this connection*/
    public static Crypter negotiateSessionKey(RpcConnection connection, Crypter crypter) throws GeneralSecurityException {
        final SecureRandom random = new SecureRandom();

        final byte[] raw = new byte[21];
        random.nextBytes(raw);
        raw[20] = 0x01;

        final Response2 response = connection.transmit(Command.ExchangeSessionKey.buildRequest(raw));
        if (response == null) {
            return negotiateSessionKey(connection, LtkCipher.exchangeLtk(connection));
        }

        switch (response.status) {
            case UnknownMethod:
            case IncorrectEncryptionFormat:
                // session key exchange not supported, keep the given crypter
                return crypter;
            case Success:
                break;
            default:
                throw new GeneralSecurityException("Session key negotiation failed with status " + response.status);
        }

        if (response.data.length != 20) {
            throw new GeneralSecurityException("Session key negotiation returns key with invalid size: " + response.data.length);
        }

        final byte[] keyBytes = new byte[32];
        System.arraycopy(raw, 0, keyBytes, 0, 16);
        System.arraycopy(response.data, 0, keyBytes, 16, 16);

        final byte[] iv = new byte[8];
        final byte[] ivBytes = new byte[13];
        System.arraycopy(raw, 16, iv, 0, 4);
        System.arraycopy(response.data, 16, iv, 4, 4);
        System.arraycopy(iv, 0, ivBytes, 5, 8);
        return new SessionCipher(crypter.encrypt(keyBytes), ivBytes);
    }

    /**The AES key to cypher the messages*/
    private final SecretKey key;
    /**The 13 bytes nonce*/
    private final byte[] nonce;

    /**Create a new Encoder with AES with the given parameters*/
    public SessionCipher(final byte[] keyBytes, final byte[] nonce) {
        this.key = new SecretKeySpec(keyBytes, "AES");
        this.nonce = nonce;
    }

    /**Decode the given bytes with the initialized values*/
    @Override
    public synchronized byte[] decrypt(final byte[] bytes) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(32, nonce));
        incrementNonce();
        return cipher.doFinal(bytes);
    }

    /**Encode the given bytes with the initialized values*/
    @Override
    public synchronized byte[] encrypt(final byte[] bytes) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(32, nonce));
        incrementNonce();
        try {
            return cipher.doFinal(bytes);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        }
    }

    /**Increment the counter part of the nonce by 1*/
    private void incrementNonce() {
        // increment bytes 1..4 of the nonce as big endian integer
        for (int i = 4; i != 0 && ++this.nonce[i] == 0; --i) ;
    }
}
