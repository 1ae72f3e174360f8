/*
 * Encrypts and decrypts a short text with AES-GCM under a key derived from the current OS user
 * name. encrypt puts a fresh random 12-byte IV in front of the ciphertext and Base64-encodes both,
 * and decrypt splits that layout apart again. Both methods return null on failure instead of
 * throwing.
 */
package utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra e decifra la password del proxy salvata nel file delle impostazioni (AES-GCM, vettore
 * iniziale casuale davanti al testo cifrato, tutto in Base64). Un valore null resta null; un
 * testo che non si riesce a decifrare dà null.
 */
public class CipherUtils {

    private static final int IV_LENGTH = 12;

    /**
     * The key is the first 16 bytes of the SHA-256 digest of a fixed prefix joined to the
     * user.name property, giving AES-128, so a different user name yields a different key.
     */
    private static SecretKeySpec chiave() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("impostazioni-proxy|" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    public static String encrypt(String testo) {
        if (testo == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, chiave(), new GCMParameterSpec(128, iv));
            byte[] cifrato = cipher.doFinal(testo.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext with its 16-byte tag: a 3-byte text
            // becomes 12+3+16 = 31 bytes, or 44 Base64 characters.
            byte[] risultato = new byte[iv.length + cifrato.length];
            System.arraycopy(iv, 0, risultato, 0, iv.length);
            System.arraycopy(cifrato, 0, risultato, iv.length, cifrato.length);
            return Base64.getEncoder().encodeToString(risultato);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String testoCifrato) {
        if (testoCifrato == null || testoCifrato.isEmpty()) {
            return testoCifrato;
        }
        try {
            byte[] dati = Base64.getDecoder().decode(testoCifrato);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, chiave(), new GCMParameterSpec(128, dati, 0, IV_LENGTH));
            return new String(cipher.doFinal(dati, IV_LENGTH, dati.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
