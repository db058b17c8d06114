package de.lanbera.airiddriverandroid.crypto;

import java.security.GeneralSecurityException;

/**Encrypt and Decrypt BLE packets*/
public interface Crypter {
    /**Decrypt Bytes*/
    byte[] decrypt(byte[] bytes) throws GeneralSecurityException;
    /**Encrypt bytes*/
    byte[] encrypt(byte[] bytes) throws GeneralSecurityException;
}
