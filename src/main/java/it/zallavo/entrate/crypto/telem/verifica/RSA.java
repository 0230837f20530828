/*
 * Generates and holds one RSA key pair and one data buffer in static fields, and uses them to sign
 * and verify with SHA-1 and RSA and to encrypt or decrypt with PKCS#1 padding through the Bouncy
 * Castle provider. Keys reach the static fields from GenerateKeys or setData, and sign and verify
 * read only those fields, so one of them must run first. The "BC" provider must be installed
 * beforehand, as main does.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 *  
 * Classe interna di utilita' per la gestione delle chiavi RSA
 */

public class RSA {

	/**
	 * Shared by every caller in the JVM and null until GenerateKeys or setData assigns it.
	 */
	static RSAPrivateKey privateKey = null;
	static RSAPublicKey publicKey = null;

	/**
	 * Relative to the working directory; GenerateKeys appends ".key".
	 */
	static String filename = "CertStore/index";

	/**
	 * The bytes sign signs; only setData assigns it.
	 */
	static byte[] sensitiveData = null;

	private static final int KEY_SIZE = 2048;	

	public static void main(String[] args) throws Exception { 

		// Without this, the "BC" lookup in GenerateKeys throws NoSuchProviderException.
		CertificateUtils.installBCProvider();

		new RSA();

		GenerateKeys();

	}



	/**
	 * The data is always replaced, even by null, while a null key keeps the key already stored, so
	 * passing two nulls swaps only the data.
	 */
	public static void setData(RSAPrivateKey privateKey_,RSAPublicKey publicKey_,byte[] data) throws Exception
	{
		sensitiveData = data;

		if (privateKey_ != null)
			privateKey =privateKey_;

		if (publicKey_ != null)
			publicKey = publicKey_;

	}



	/**
	 * Genera la coppia di chiavi e scrive la chiave pubblica codificata
	 * nel file filename + ".key"
	 */

	public static void GenerateKeys() throws Exception 
	{   
		KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", "BC");
		keyGenerator.initialize(KEY_SIZE, new SecureRandom());

		KeyPair keyPair = keyGenerator.generateKeyPair();
		// Get them separately
		privateKey = (RSAPrivateKey)keyPair.getPrivate();
		publicKey = (RSAPublicKey)keyPair.getPublic();

		// Overwrites any existing file; only the public key is written, the private key stays in
		// memory.
		FileOutputStream f = new FileOutputStream(filename + ".key");

		// Now write the public key to disk
		f.write(publicKey.getEncoded());
		f.flush();
		f.close();		
	}


	public byte[] decrypt(PrivateKey privateKey,byte [] message) throws Exception {
		try {
			// With a 2048-bit key the input is one 256-byte block; a wrong key or damaged block
			// ends in BadPaddingException, rethrown with its cause.
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] output = cipher.doFinal(message);

			return output;
		} catch(NoSuchProviderException nspe) {
			throw new Exception("Could not find key generator", nspe);
		} catch(NoSuchAlgorithmException nsae) {
			throw new Exception("Could not find algorithm",  nsae);
		} catch(InvalidKeyException ike) {
			throw new Exception("Invalid key receipt",  ike);
		} catch(NoSuchPaddingException nspe) {
			throw new Exception("No such padding", nspe);
		} catch(BadPaddingException bpe) {
			throw new Exception("Bad padding in message", bpe);
		} catch(IllegalBlockSizeException ibse) {
			throw new Exception("Illegal block size", ibse);
		}
	}

	public byte[] encrypt(PublicKey publicKey,byte [] message) throws Exception {
		try {
			// PKCS#1 padding takes at least 11 bytes, so a 2048-bit key encrypts at most 245 bytes
			// of message.
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] output = cipher.doFinal(message);

			return output;
		} catch(NoSuchProviderException nspe) {
			throw new Exception("Could not find key generator", nspe);
		} catch(NoSuchAlgorithmException nsae) {
			throw new Exception("Could not find algorithm",  nsae);
		} catch(InvalidKeyException ike) {
			throw new Exception("Invalid key receipt",  ike);
		} catch(NoSuchPaddingException nspe) {
			throw new Exception("No such padding", nspe);
		} catch(BadPaddingException bpe) {
			throw new Exception("Bad padding in message", bpe);
		} catch(IllegalBlockSizeException ibse) {
			throw new Exception("Illegal block size", ibse);
		}
	}
	/**
	 * Firma i dati impostati con setData usando la chiave privata statica
	 * e verifica la firma ottenuta con la chiave pubblica
	 */
	public static byte[] sign(RSAPrivateKey privateKey_) throws Exception 
	{
		// Throws NullPointerException when no private key is stored; signing uses the stored key.
		privateKey.getAlgorithm();
		Signature rsasign = Signature.getInstance("SHA1WITHRSA");
		rsasign.initSign(privateKey);
		rsasign.update(sensitiveData, 0, sensitiveData.length);
		byte[] signedData = rsasign.sign();


		// A mismatch, such as a stored public key from another pair, is only logged and the
		// signature is still returned.
		rsasign = Signature.getInstance("SHA1WITHRSA");
		rsasign.initVerify(publicKey);
		rsasign.update(sensitiveData);
		boolean signatureVerified = rsasign.verify(signedData);

		if(! signatureVerified)
			CTLog.log2("Verifica firma FALLITA");

		return signedData;

	}


	public static boolean verify(byte[] signedData,byte[] originaldata) throws Exception 
	{

		Signature rsasign = Signature.getInstance("SHA1WITHRSA");


		rsasign = Signature.getInstance("SHA1WITHRSA");
		rsasign.initVerify(publicKey);
		rsasign.update(originaldata);
		boolean signatureVerified = rsasign.verify(signedData);

		if(! signatureVerified)
			CTLog.log2("Verifica firma FALLITA");

		return signatureVerified;		
	}


}
