/*
 * Prepares RSA key material for certificate enrollment and installs the issued certificate. The
 * first step generates a key pair, writes a DER PKCS#10 request for it, and stores the private key
 * in a PKCS12 keystore under a self-signed certificate. The import step later loads that keystore
 * and checks that the issued certificate matches the stored key by signing and verifying sample
 * data. It then rewrites the keystore with the issued certificate as the key's chain.
 */
package it.zallavo.entrate.crypto.telem;

import it.zallavo.entrate.crypto.CryptoUtil;
import it.zallavo.entrate.crypto.data.Pkcs10Data;
import it.zallavo.entrate.crypto.telem.verifica.RSA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Base64;

public class Pkcs10 {

	private CryptoUtil crypto = new CryptoUtil();
	
	/**
	 * Uses a fixed DN prefix, so the subject becomes that prefix followed by cf.
	 */
	public void generatePkcs10(String cf, String keystorePassword, String challengePassword, String keystoreFile, String alias, 
			String cartella_dest, String pkcs10request, int keySize) throws Exception {
		String prefisso = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=";
		generatePkcs10(cf, keystorePassword, challengePassword, keystoreFile, alias, cartella_dest, pkcs10request, prefisso, keySize);
	}
	
	public void generatePkcs10(String cf, String keystorePassword, String challengePassword, String keystoreFile, String alias, 
			String cartella_dest, String pkcs10request, String partOfDN, int keySize) throws Exception {
		String request_subject = partOfDN + cf;

		// The request path is joined with "/", while the keystore path below uses File.separator.
		String output_csr = cartella_dest+"/"+pkcs10request;
		
		Pkcs10Data pkcs10Data = new Pkcs10Data();
		pkcs10Data.setKeysize(keySize);
		pkcs10Data.setFormat("DER");
		pkcs10Data.setChallengePassword(challengePassword);
		
		// The same key pair feeds both the request and the keystore entry, which is what lets
		// importCertificate later match the issued certificate against the stored key.
		KeyPair kpn = crypto.generateKeyPair(keySize);
		crypto.generatePkcs10(kpn, request_subject, pkcs10Data, output_csr);

		// Self-sign generated certificate
		String issuer = "C=DE,O=Adam CA,CN=IAMSSI";
		String subject = "C=FI,O=Dave Device,CN=AAABBB66L88GG13R,SN=4711";
		String signAlgo = "SHA1WithRSAEncryption";
		// This certificate only gives the private key a chain so it can be stored in PKCS12. Its
		// issuer and subject are fixed and unrelated to the request, its serial is 1, and it
		// starts at the current time.
		X509Certificate x509cert = crypto.generateSelfSignedCertificate(issuer, subject, BigInteger.ONE, kpn, new Date(), 0, signAlgo);
		String fullKsName = cartella_dest + File.separator + keystoreFile;
		crypto.importKeyIntoKeystore(kpn.getPrivate(), keystorePassword, fullKsName, x509cert, alias, "PKCS12");
	}

	/**
	 * Here cert is a file path; the file's bytes are parsed and re-encoded before the byte-array
	 * overload runs.
	 */
	public void importCertificate(String cert, String keystorePassword, String keystoreFile, String alias, String dir) throws Exception {
		X509Certificate certificate = makeX509Cert(cert);
		importCertificate(certificate.getEncoded(), keystorePassword, keystoreFile, alias, dir);
	}
	
	public void importCertificate(byte [] cert, String keystorePassword, String keystoreFile, String alias, String dir)
	throws Exception {
		X509Certificate certificate = makeX509Cert(cert);

		KeyStore ks = null;
		File fileIn = new File(dir + "/" + keystoreFile);
		// A missing keystore file is unreadable, so it fails here with the read error before the
		// exists check.
		if (!fileIn.canRead()) {
			System.err.println("Unable to access input keystore: " + fileIn.getPath());
			throw new Exception("Errore lettura  keystore");
		}
		if (fileIn.exists()) {
			if (!fileIn.canWrite()) {
				System.err.println("Output file is not writable: " + fileIn.getPath());
				throw new Exception("Errore scrittura  keystore");
			}
		}

		ks = KeyStore.getInstance("PKCS12", "BC");
		try (FileInputStream in = new FileInputStream(fileIn)) {
			ks.load(in,  keystorePassword.toCharArray());
		}

		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
			String aliasName = e.nextElement();
			System.out.println("alias " + aliasName);
		}

		// The key is read with the keystore password, so both must be the same for this step to
		// work.
		Key key = ks.getKey(alias, keystorePassword.toCharArray());
		checkCertKeyCorrespondence(certificate, key);

		// load(null, null) creates an empty keystore. Only this alias, with the new certificate as
		// a one-element chain, is written back, and it replaces the whole file, so other entries
		// of the old keystore are not kept.
		KeyStore ks1 = KeyStore.getInstance("PKCS12", "BC");
		ks1.load(null, null);
		if (certificate != null) {		    
			X509Certificate [] certChain = { certificate };
			ks1.setKeyEntry(alias, key, keystorePassword.toCharArray(), certChain);
			try (FileOutputStream fos = new FileOutputStream(dir + "/" + keystoreFile)) {
				ks1.store(fos, keystorePassword.toCharArray());
			}
		}

	}

	/**
	 * Returns null when the file does not exist; otherwise it reads exactly file.length() bytes
	 * with readFully.
	 */
	private byte[] getBytesFromFile(String pathname) throws IOException { 
		File file = new File(pathname);	
		byte[] bytes = null;
		
		if (file.exists()) {
			bytes = new byte[(int)file.length()];
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
				in.readFully(bytes);
			}
			finally {
				try {
					if (in!=null) {
						in.close();
					}
				} catch(Exception e){}
			}
		}
		else return null;
		
		return bytes;
	}
	
	
	private X509Certificate makeX509Cert(String certpath) throws IOException, CertificateException, NoSuchProviderException {
		byte [] cert = getBytesFromFile(certpath);
		if (cert == null) {
			System.out.println("Error while reading " + certpath);
			return null;
		}
		
		X509Certificate certificate  = makeX509Cert(cert);
		return certificate;
	}
	
	/**
	 * If the factory yields null, the bytes are Base64-decoded and parsed a second time.
	 */
	private X509Certificate makeX509Cert(byte [] cert) throws IOException, CertificateException, NoSuchProviderException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		X509Certificate certificate = null;
		certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
		if (certificate == null) {
			// lets hope it is base64 encoded
			byte [] buffer = Base64.decode(cert);
			certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
		}
		
		return certificate;
	}

	/**
	 * Rejects null inputs and non-RSA public keys. A private key that is not RSA fails at the cast
	 * with ClassCastException.
	 */
	private void checkCertKeyCorrespondence (X509Certificate cert, Key privateKey) throws Exception {
		PublicKey publicKey = null;
		if (cert == null) throw new Exception("Il certificato null");
		if (privateKey == null) throw new Exception("LA chiave privata null");
		
		publicKey = cert.getPublicKey();
		
		if (publicKey instanceof RSAPublicKey) {
			// A fixed sample is signed with the private key, then checked with verify using the
			// certificate's public key. Verification failure means the certificate was not issued
			// for this key.
			byte[] data = "123456".getBytes();
			RSA.setData((RSAPrivateKey) privateKey, (RSAPublicKey) publicKey, data);
			byte[] signature = RSA.sign((RSAPrivateKey) privateKey);
			RSA.setData((RSAPrivateKey) privateKey, (RSAPublicKey) publicKey, signature);
			boolean res = RSA.verify(signature, data);
			if (!res) throw new Exception("Il certificato non corrisponde alla chiave selezionata");
		}
		else {
			throw new Exception("La chiave pubblica non e' di tipo RSA");
		}
	}


}
