/*
 * Turns an endpoint's stored password into plain text. It Base64-decodes the value, splits off the
 * IV, and runs an authenticated AES-GCM decryption under the configured key. An empty or absent
 * password yields the empty string. Every failure becomes an EncryptionException that names the
 * endpoint.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Decrypts endpoint passwords: Base64 of a 12-byte IV followed by the AES-GCM ciphertext with its
 * 128-bit tag, under the AES key in encryption.key (Base64).
 */
@Component
public class PasswordDecryptionService {

    private static final int IV_LENGTH = 12;

    @Value("${encryption.key}")
    private String encryptionKey;

    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        String password = endpoint.getPassword();
        if (password == null || password.isEmpty()) {
            return "";
        }
        try {
            byte[] sealed = Base64.getDecoder().decode(password);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is decoded on every call. A 16-, 24- or 32-byte key selects AES-128, -192 or
            // -256; any other length fails in init.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(encryptionKey), "AES"),
                    new GCMParameterSpec(128, Arrays.copyOf(sealed, IV_LENGTH)));
            // doFinal checks the tag before returning, so a wrong key or altered text throws
            // instead of giving garbage. A value shorter than 12 bytes gives a negative length,
            // which throws an unchecked exception that is caught below.
            byte[] plain = cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException("Cannot decrypt the password of endpoint " + endpoint.getName(), e);
        }
    }
}
