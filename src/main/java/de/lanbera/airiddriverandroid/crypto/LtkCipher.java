package de.lanbera.airiddriverandroid.crypto;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.ControlRequest;
import de.lanbera.airiddriverandroid.ble.ConnectionListener;
import de.lanbera.airiddriverandroid.ble.CryptoUtil;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.ble.RpcConnection;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**Encoder for an encrypted BLE connection based on a LTK exchange*/
public class LtkCipher implements Crypter {
    /**16 byte array with all bytes set to 0 (required for AES-CBC mode)*/
    private static final byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**Storage of the AES key*/
    private final SecretKeySpec key;

    /**Create a new Encoder with AES in Cypher Block Chaining mode*/
    public LtkCipher(final byte[] bytes) throws GeneralSecurityException {
        this.key = new SecretKeySpec(bytes, "AES");
    }

    /**LTK exchange via the given connection. Return a usable LtkCipher on success*/
    public static Crypter exchangeLtk(RpcConnection connection) throws GeneralSecurityException {
        final SecureRandom random = new SecureRandom();
        final byte[] localSecret = new byte[32];
        final byte[][] publicKey = new byte[2][];
        final byte[] localPublic = new byte[32];
        random.nextBytes(localSecret);
        localPublic[0] = 9; // basepoint for Curve25519
        publicKey[0] = localPublic;
        CryptoUtil.clamp(localSecret); // clamp

        publicKey[1] = new byte[32];
        CryptoUtil.scalarMult(publicKey[1], localSecret, publicKey[0]); // own public key

        final Response2 response = connection.transmit(Command.ExchangeKey.buildRequest(publicKey));

        if (response == null) {
            throw new GeneralSecurityException("transmit failed");
        }
        else if (response.status != ResponseStatus.Success) {
            throw new GeneralSecurityException("Exchange LTK failed with status " + response.status);
        }
        else if (response.data.length < 32) {
            throw new GeneralSecurityException("Exchange LTK returns key with invalid size: " + response.data.length);
        }

        final byte[] agreement = new byte[32];
        CryptoUtil.scalarMult(agreement, localSecret, response.data);

        // send indication after key derivation
        if (!connection.indicate(ControlRequest.SaveEncryptionKey)) {
            throw new GeneralSecurityException("Send save key encryption failed");
        }

        connection.notifyListener(ConnectionListener::onKeyUpdated, agreement);
        return new LtkCipher(agreement);
    }

    /**Throws an error since LTK decryption not suported*/
    @Override
    public byte[] decrypt(final byte[] bytes) throws GeneralSecurityException {
        throw new GeneralSecurityException("LTK decryption not supported");
    }

    /**Encrypts the given bytes using AES/CBC/NoPadding.*/
    @Override
    public byte[] encrypt(final byte[] bytes) throws GeneralSecurityException {
        if (bytes.length != 32) {
            throw new GeneralSecurityException("Key length has to be 32 byte");
        }

        final byte[] result = new byte[32];
        for (int i = 0; i < 2; i++) {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroIv));
            System.arraycopy(cipher.doFinal(Arrays.copyOfRange(bytes, i * 16, (i + 1) * 16)), 0, result, i * 16, 16);
        }
        return result;
    }
}
