/* Stand-in for the ColdFusion server: secret encryption (AES-GCM) keyed by the server seed. */
package coldfusion.util;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordUtils {
    /** The seed file under the host's lib dir, created with a random seed on first use. */
    public static final String SEED_FILE = "seed.properties";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;
    private static PasswordUtils instance;

    private final String seed;

    private PasswordUtils(String seed) {
        this.seed = seed;
    }

    public static synchronized PasswordUtils getInstance() {
        if (instance == null) {
            instance = new PasswordUtils(loadSeed(CFService.getFile(SEED_FILE)));
        }
        return instance;
    }

    public String getSeedValue() {
        return seed;
    }

    /** Base64 of IV followed by the AES-256-GCM ciphertext of plainText, under a key derived from seed. */
    public static String encryptPassword(String plainText, String seed) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(128, iv));
            byte[] ct = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
        }
    }

    public static String decryptPassword(String encrypted, String seed) {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec key(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("cf-password-key:" + seed).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static String loadSeed(File file) {
        Properties props = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            String seed = props.getProperty("seed");
            if (seed == null || seed.isEmpty()) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                seed = Base64.getEncoder().encodeToString(bytes);
                props.setProperty("seed", seed);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    props.store(out, "Server seed for secret encryption");
                }
                file.setReadable(false, false);
                file.setReadable(true, true);
            }
            return seed;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read or create the seed file " + file + ": " + e.getMessage(), e);
        }
    }
}
