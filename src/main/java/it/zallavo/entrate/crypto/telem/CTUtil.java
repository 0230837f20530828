/*
 * Groups static helpers for reading streams and files into byte arrays, hashing data, rendering
 * digests as hex or Base64 identifiers, parsing X.509 certificates, and copying or deleting files.
 * The hashing helpers share one path: digest computes the raw hash and the newUniqueId variants
 * encode it, while streamDigest hashes a file without loading it whole. bytes2Hex writes lowercase
 * hex and getHexString uppercase, so the same bytes give different strings through each. The
 * methods keep no state between calls.
 */
package it.zallavo.entrate.crypto.telem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.encoders.HexEncoder;

public class CTUtil {

    /**
     * For file and in-memory streams, the array is sized from available() and filled by a single
     * read. Any other stream is drained in chunks of len bytes, or 2048 when len is 0, until read
     * returns -1. For example, a 5000-byte network stream with len 0 is copied in chunks of at
     * most 2048.
     */
    public static byte[] getBytesFromIs(InputStream in, int len) throws IOException {

        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (in instanceof FileInputStream || in instanceof ByteArrayInputStream) {
            data = new byte[in.available()];
            in.read(data);
        } else {
            byte[] buffer = null;
            if (len == 0)
                buffer = new byte[1024 * 2];
            else
                buffer = new byte[len];
            int read = 0;
            while ((read = in.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            data = baos.toByteArray();
        }
        return data;
    }

    /**
     * Carica un file in un array di bytes
     *
     * @param filename
     * @return
     * @throws IOException
     */
    public static byte[] getBytesFromFile(String filename) throws IOException {

        // Returns null when the file is absent rather than throwing. The length is cast to int,
        // and readFully throws EOFException if fewer bytes arrive than that length.
        File f = new File(filename);
        byte[] buffer = null;
        if (f.exists()) {
            buffer = new byte[(int) f.length()];
        } else
            return null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new java.io.FileInputStream(f));
            in.readFully(buffer);
        } finally {
            // Close errors are ignored, so they cannot replace an exception thrown by readFully.
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }


        return buffer;

    }

    /**
     * Estrae il contenuto Base64 da un PKCS7 in formato PEM,
     * eliminando i delimitatori BEGIN/END.
     */
    public static ByteArrayOutputStream pemToB64(InputStream in) throws Exception {

        String line = null, search1 = "-----BEGIN PKCS7-----", search2 = "-----END PKCS7-----", replace = "", s = "";
        ByteArrayOutputStream baos = null;

        try {
            BufferedReader buf_reader = new BufferedReader(new InputStreamReader(in));
            baos = new ByteArrayOutputStream();
            // Each kept line is written without its line terminator, so the output is the Base64
            // body joined into one run of text.
            while ((line = buf_reader
                    .readLine()) != null) {

                // A line containing the BEGIN marker is dropped whole by the continue, including
                // any text around the marker. A line with the END marker keeps the text before and
                // after it.
                if (line.indexOf(search1) != -1) {
                    s = line;
                    line = line.substring(0, s.indexOf(search1))
                            + replace + s.substring(s.indexOf(search1) + search1.length(), s.length());
                    continue;
                } else if (line.indexOf(search2) != -1) {
                    s = line;
                    line = line.substring(0, s.indexOf(search2))
                            + replace + s.substring(s.indexOf(search2) + search2.length(), s.length());
                }

                baos.write(line.getBytes());
            }

        } catch (Exception e) {
        }
        // Any exception ends reading, and the bytes collected so far are returned.
        return baos;
    }

    public static String bytes2Hex(byte[] bytes) {

        StringBuffer ret = new StringBuffer(
                bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(byte2Hex(bytes[i]));
        }

        return ret.toString();
    }

    /**
     * Masks each nibble after shifting so negative bytes map correctly. For (byte)0xAF, which is
     * -81: -81 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'. Then -81 & 0x0f is 15, giving 'f', so
     * the result is "af".
     */
    public static String byte2Hex(byte b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] array = {hexDigit[(b >> 4) & 0x0f],
                hexDigit[b & 0x0f]};
        return new String(array);
    }

    /**
     * Hashes buff with algo and writes the digest as hex text, two characters per digest byte, so
     * 64 for SHA-256. An unknown algorithm surfaces as the exception from digest.
     */
    public static String newUniqueId(byte[] buff, String algo) throws Exception {
        String s = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] digest = null;

        digest = digest(buff, algo);
        HexEncoder enc = new HexEncoder();
        enc.encode(digest, 0, digest.length, baos);
        s = new String(baos.toByteArray());
        return s;
    }

    /**
     * Renders the same digest as Base64 with commons-codec. A 32-byte digest becomes 44
     * characters, ending with one '=' pad.
     */
    public static String newUniqueIdB64(byte[] buff, String algo) throws Exception {
        String s = null;

        byte[] digest = null;

        digest = digest(buff, algo);
        Base64 enc = new Base64();
        byte[] buffer = enc.encode(digest);
        s = new String(buffer);
        return s;
    }

    /**
     * Hex-encodes a digest the caller has already computed, without hashing.
     */
    public static String newUniqueId(byte[] digest) throws Exception {
        String s = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        HexEncoder enc = new HexEncoder();
        enc.encode(digest, 0, digest.length, baos);
        s = new String(baos.toByteArray());

        return s;
    }

    public static String newUniqueId(String issuer, String algo) throws Exception {
        String s;
        // The issuer text is encoded with the platform default charset, so non-ASCII names can
        // hash differently on machines with different defaults.
        byte[] buff = issuer.getBytes();
        s = CTUtil.newUniqueId(buff, algo);

        return s;
    }

    public static String newUniqueId(X509Certificate cert, String cdp, String algo) throws Exception {
        String s = null;

        // Hashes the encoded subject name, so two certificates with the same subject yield the
        // same value.
        X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
        byte[] buff = x500name.getEncoded();

        s = CTUtil.newUniqueId(buff, algo);
        return s;
    }

    public static byte[] digest(byte[] message, String algo) throws Exception {

        // Unlike the String overload, errors such as an unknown algorithm propagate to the caller.
        MessageDigest messageDigest = MessageDigest.getInstance(algo);
        messageDigest.update(message);
        byte[] theDigest = messageDigest.digest();
        return theDigest;

    }

    /**
     * Any failure, including an unknown algorithm, returns null, so callers must check the result.
     * The text is encoded with the platform default charset.
     */
    public static byte[] digest(String message, String algo) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            messageDigest.update(message.getBytes());
            byte[] theDigest = messageDigest.digest();
            return theDigest;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Method to digest a file to a byte array
     *
     * @param filename  the file name
     * @param algorithm algorithm to use
     * @return the hash stored in an array
     */
    public static byte[] streamDigest(String filename, String algorithm) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }

        // DigestInputStream feeds every byte read into messageDigest, so draining it one byte at a
        // time hashes the whole file. The BufferedInputStream keeps those single-byte reads from
        // each reaching the file. Any I/O failure is printed and gives null, as an unknown
        // algorithm does above.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename))) {
            try (DigestInputStream dis = new DigestInputStream(bis, messageDigest)) {
                while ((dis.read()) != -1) ;

                byte[] digest = messageDigest.digest();
                return digest;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method to return a hexadecimal string from a byte array
     *
     * @param message the byte array
     * @return the hexadecimal string
     */
    public static String getHexString(byte[] message) {
        String returnValue = "";
        int digestLength = message.length;
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digestLength; i++) {
            hexString.append(hexDigit(message[i]));
        }
        returnValue = hexString.toString();
        return returnValue;
    }

    /**
     * Produces two uppercase hex digits. For (byte)0x3C, the high nibble 3 maps to '0' + 3 = '3'
     * and the low nibble 12 maps to 'A' + 2 = 'C', giving "3C".
     */
    private static String hexDigit(byte x) {
        StringBuffer sb = new StringBuffer();
        char c;

        c = (char) ((x >> 4) & 0xf);
        if (c > 9) {
            c = (char) ((c - 10) + 'A');
        } else {
            c = (char) ((c) + '0');
        }
        sb.append(c);

        c = (char) (x & 0xf);
        if (c > 9) {
            c = (char) ((c - 10) + 'A');
        } else {
            c = (char) ((c) + '0');
        }
        sb.append(c);

        return sb.toString();
    }

    /**
     * The "BC" provider must be registered, as DigestUtil's constructor does, or getInstance
     * throws NoSuchProviderException.
     */
    public static X509Certificate makeX509Cert(byte[] cert) throws CertificateException, NoSuchProviderException {
        X509Certificate certificate = null;

        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

        // First parses the bytes as given. On any exception it treats them as Base64 text, decodes
        // them and parses again, and a failure there propagates.
        try {
            certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception e) {
            Base64 dec = new Base64();
            byte[] buffer = dec.decode(cert);
            certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
        }
        if (certificate == null) {
            Base64 dec = new Base64();
            byte[] buffer = dec.decode(cert);
            certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
        }
        return certificate;
    }


    /*******************************************
     * Metodo per la copia di file
     * @param file_source : path completo sorgente
     * @param file_dest : nome del file di destinazione
     * @param dir_dest : directory di destinazione
     * @throws Exception
     */
    public static void fileCopy(String file_source, String file_dest, String dir_dest)
            throws Exception {

        // The destination is dir_dest joined to file_dest by a slash. An existing file there is
        // truncated and overwritten, and bytes are copied one at a time.
        String path_dest = dir_dest+"/"+file_dest;

        File  inputFile=null, outputFile=null;
        FileInputStream in =null;
        FileOutputStream out = null;

        inputFile = new File(file_source);
        outputFile = new File(path_dest);

        try {
        in = new FileInputStream(inputFile);
        out = new FileOutputStream(outputFile);

        int c;
        while ((c = in.read()) != -1)
            out.write(c);

        } finally {
        // Each stream is closed in its own guarded call, so a failure closing the input still lets
        // the output close.
        if (in!=null)try{ in.close();}catch(Exception e){}
        if(out!= null)try{ out.close();}catch(Exception e){}
        }


    }

    public static void fileCopy(X509Certificate cert,String file_dest, String dir_dest)
            throws Exception {

        String path = dir_dest+"/"+file_dest;

        File outputFile = null;
        FileOutputStream out = null;
        outputFile = new File(path);
        out = new FileOutputStream(outputFile);
        try {
        // Writes the certificate's DER encoding, not PEM text.
        out.write(cert.getEncoded());
        } finally {
        out.close();
        }
    }


    /**
     * Empties the directory but keeps it: plain files are deleted directly and subdirectories
     * recursively. A missing path does nothing, and delete results are ignored.
     */
    public static void deletefilesInDir(String destinazione){

        File path = new File(destinazione);
        if(path.exists()) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Deletes children depth-first before the directory itself, since a non-empty directory cannot
     * be removed. The return value reports only the final delete, which is false if any child
     * survived or the path did not exist.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }



}
