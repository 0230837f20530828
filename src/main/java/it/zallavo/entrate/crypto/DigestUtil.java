package it.zallavo.entrate.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Hash the contents of a file
 */
public class DigestUtil {

    /**
     * Registers the Bouncy Castle provider so getInstance can resolve algorithm names that it
     * supplies. Security.addProvider does nothing when the provider is already installed, so
     * building many instances installs it once.
     */
    public DigestUtil() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Method to digest a file to a byte array
     *
     * @param filename  the file name
     * @param algorithm algorithm to use
     * @return the hash stored in an array
     */
    public byte[] streamDigest(String filename, String algorithm) {
        byte hash[] = null;
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance(algorithm);

            // Reads the whole file into memory before hashing. An unknown algorithm or an I/O
            // error is printed and the method returns null rather than throwing.
            byte[] input = Files.readAllBytes(Paths.get(filename));
            hash = messageDigest.digest(input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
