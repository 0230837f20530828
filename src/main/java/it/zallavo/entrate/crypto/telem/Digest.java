package it.zallavo.entrate.crypto.telem;

import it.zallavo.entrate.crypto.DigestUtil;

public class Digest {
    /**
     * Building the DigestUtil registers the Bouncy Castle provider, so algorithm names that it
     * supplies resolve here.
     */
    private DigestUtil digestUtil = new DigestUtil();

    /**
     * Method to digest a file to a byte array
     *
     * @param filename  the file name
     * @param algorithm algorithm to use
     * @return the hash stored in an array
     */
    public byte[] streamDigest(String filename, String algorithm) {
        // Returns null when the algorithm is unknown or the file cannot be read.
        return digestUtil.streamDigest(filename, algorithm);
    }

}
