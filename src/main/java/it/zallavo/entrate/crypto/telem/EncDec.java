/*
 * Encrypts data into CMS enveloped (PKCS#7) form for one or more X.509 recipients, and decrypts
 * such data with a private key taken from a keystore. Encryption has two paths: an in-memory path
 * that reads the whole input and writes the DER-encoded envelope, and a streaming path that
 * encrypts in 4096-byte chunks. Both paths use AES-256-CBC and accept only certificates whose key
 * usage allows key encipherment. Decryption parses the envelope from the stream and copies out the
 * content of the first recipient entry that the keystore key can open.
 */
package it.zallavo.entrate.crypto.telem;

import it.zallavo.entrate.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncDec {
	private CryptoUtil crypto = new CryptoUtil();
	
	/**
	 * Opens both files, delegates to the stream variant and closes both files afterwards, even
	 * when encryption throws.
	 */
	public void encrypt(String inName, String outName, X509Certificate[] cert) throws Exception {
		try (InputStream is = new FileInputStream(inName); 
				OutputStream out = new FileOutputStream(outName)) {
			encrypt(is, out, cert);
		}
	}
	
	/**
	 * Buffers the entire input in memory, so input size is bounded by heap. The recipient check
	 * runs before any input is read, so an unusable certificate set fails without touching the
	 * stream.
	 */
	public void encrypt(InputStream is, OutputStream out, X509Certificate[] cert) throws Exception {
	    CMSEnvelopedDataGenerator gen = getCMSEnvelopedDataGenerator(cert);
		byte encodedBytes[] = null;
		byte dati_in_chiaro[] = null;

		try {
			// Size 0 selects the 2048-byte copy buffer in getBytesFromIs when the stream is
			// neither a file nor a byte-array stream.
			dati_in_chiaro = getBytesFromIs(is, 0);
		}
		catch (Exception e) {
			throw new Exception("Errore lettura byte da cifrare");
		}
		
		encodedBytes = encrypt(dati_in_chiaro, gen);
				
		try {
			// Read and write failures are rethrown as generic exceptions whose message names the
			// failing phase.
			out.write(encodedBytes);
		}
		catch (Exception e) {
			throw new Exception("Errore scrittura dati cifrati");
		}
	}
	
	public void streamEncrypt(String inName, String outName, String[] certPaths) throws Exception {
		X509Certificate cert[] = loadCertsFromFile(certPaths);
		try (InputStream is = new FileInputStream(inName); 
				OutputStream out = new FileOutputStream(outName)) {
			streamEncrypt(is, out, cert);
		}
	}
	
	public void streamEncrypt(String inName, String outName, X509Certificate[] cert) throws Exception {
		try (InputStream is = new FileInputStream(inName); 
				OutputStream out = new FileOutputStream(outName)) {
			streamEncrypt(is, out, cert);
		}
	}
	
	/**
	 * The try-with-resources blocks wrap the caller's streams, so both the caller's input and
	 * output are closed when this method returns. Output is finished only when enc_out is closed,
	 * which fromInToOut does before the outer blocks unwind.
	 */
	public void streamEncrypt(InputStream is, OutputStream out, X509Certificate[] cert) throws Exception {
		// stream encryption

		final int buffSize = 4096;
		try (BufferedInputStream dataIn = new BufferedInputStream(is, buffSize)) {
			try (BufferedOutputStream encOut = new BufferedOutputStream(out, buffSize)) {
				// set of recipients with x509
				CMSEnvelopedDataStreamGenerator gen = getCMSEnvelopedDataStreamGenerator(cert);
				// algo to encrypt the file, AES
				OutputStream enc_out = gen.open(encOut, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
						.setProvider("BC").build());
				System.out.println("[DEBUG] Algoritmo di cifra : AES256_CBC");
				// read the file
				// we want to write to another file encrypted in output stream "enc_out"
				fromInToOut(dataIn, enc_out, buffSize);
			}
		}
	}

	/**
	 * Keeps input order: certificate i comes from certPaths[i], and the result has the same length
	 * as certPaths.
	 */
	private X509Certificate[] loadCertsFromFile(String[] certPaths) {
		X509Certificate cert[] = new X509Certificate[certPaths.length];
		int index = 0;
		for (String certPath : certPaths) {
			X509Certificate certificate = crypto.getCertificateFromFile(certPath);
			cert[index] = certificate;
			index++;
		}
		return cert;
	}
	
	/**
	 * Certificates that are null or not fit for encryption are skipped with a message rather than
	 * rejected. The call fails only when none qualifies, which includes an empty array.
	 */
	private CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] cert) throws Exception {
	    CMSEnvelopedDataGenerator dataGen = new CMSEnvelopedDataGenerator();
		
		boolean certificatoTrovatoPerCifra = false;
		String certOwner = "";
		for (X509Certificate certificate : cert) {
			if (certificate != null) {
				boolean [] keyusage = certificate.getKeyUsage();
				certOwner = certificate.getSubjectDN().getName();
				// Index 2 of the X.509 KeyUsage array is keyEncipherment. A certificate without
				// the extension has a null array and is treated as unfit.
				if (keyusage != null && keyusage[2]) {
					System.out.println("cifra in corso per il certificato: " + certOwner);
					dataGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider("BC"));
					certOwner = certificate.getSubjectDN().toString();
					certificatoTrovatoPerCifra = true;
				} else System.out.println("Certificato non adeguato per la cifra");
			}
		}
		
		if (!certificatoTrovatoPerCifra) throw new Exception("I certificati specificati non sono adeguati per la cifra");
		return dataGen;
	}
	
	/**
	 * Applies the same recipient rules as getCMSEnvelopedDataGenerator, but builds the streaming
	 * generator.
	 */
	private CMSEnvelopedDataStreamGenerator getCMSEnvelopedDataStreamGenerator(X509Certificate[] cert) throws Exception {
	    CMSEnvelopedDataStreamGenerator dataGen = new CMSEnvelopedDataStreamGenerator();
		
		boolean certificatoTrovatoPerCifra = false;
		String certOwner = "";
		for (X509Certificate certificate : cert) {
			if (certificate != null) {
				boolean [] keyusage = certificate.getKeyUsage();
				certOwner = certificate.getSubjectDN().getName();
				if (keyusage != null && keyusage[2]) {
					System.out.println("cifra in corso per il certificato: " + certOwner);
					dataGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider("BC"));
					certOwner = certificate.getSubjectDN().toString();
					certificatoTrovatoPerCifra = true;
				} else System.out.println("Certificato non adeguato per la cifra");
			}
		}
		
		if (!certificatoTrovatoPerCifra) throw new Exception("I certificati specificati non sono adeguati per la cifra");
		return dataGen;
	}
	
	/**
	 * Encrypts the content once with a fresh AES-256-CBC key. The generator wraps that key for
	 * every recipient it holds, and the result is returned as the DER encoding.
	 */
	private byte[] encrypt(byte[] dati_in_chiaro, CMSEnvelopedDataGenerator gen) throws Exception {
		// Definisce l'algoritmo usato per la codifica a chiave privata
		ASN1ObjectIdentifier algoCifra = CMSAlgorithm.AES256_CBC;
		CMSTypedData data = new CMSProcessableByteArray(dati_in_chiaro);
		CMSEnvelopedData  ed = gen.generate(data, new JceCMSContentEncryptorBuilder(algoCifra).setProvider("BC").build());
		System.out.println("[DEBUG] Algoritmo di cifra : " + algoCifra);
		return ed.getEncoded();
	}
	
	
	private byte [] getBytesFromIs(InputStream is, int size) throws IOException {
		byte [] bytes = null;
		// For these two stream types, available() is taken as the full remaining length and read
		// with a single call.
		if ((is instanceof FileInputStream) || (is instanceof ByteArrayInputStream)) {
			bytes = new byte[is.available()];
			is.read(bytes);

		}
		else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Other streams are copied chunk by chunk until read returns -1; for example, size 0
			// gives 2048-byte reads.
			byte buffer[] = (size == 0) ? new byte[2048] : new byte[size];

			int b;
			while ((b=is.read(buffer))>=0) {
				baos.write(buffer, 0, b);
			}
			baos.close();
			bytes = baos.toByteArray();
		}
		
		return bytes;
	}

	/**
	 * Copies until end of stream, writing only the n bytes each read returned. It then closes out;
	 * for the CMS stream this writes the closing part of the envelope.
	 */
	private void fromInToOut(InputStream in, OutputStream out, int size) throws IOException {
		byte[] bytes1 = new byte[size];
		int n = 0;
		// read bytes until read returns -1 (end of file ind.)
		while ((n=in.read(bytes1))>=0) {
			// write what has actually been read
			out.write(bytes1,0,n);
		}
		out.close();
	}
	
	/**
	 * Loads the certificates from the given paths, then decrypts with the default key usage of the
	 * overload below.
	 */
	public void desecureLargeData(InputStream toDecrypt, OutputStream decrypted,
			String [] certPath, String ksName, String ksPwd)
	throws Exception {
		X509Certificate[] cert = loadCertsFromFile(certPath);
		desecureLargeData(toDecrypt, decrypted, cert, ksName, ksPwd);
	}
	
	public void desecureLargeData(String toDecrypt, String decrypted,
			X509Certificate[] cert, String ksName, String ksPwd)
	throws Exception {
		try (InputStream is = new FileInputStream(toDecrypt); 
				OutputStream os = new FileOutputStream(decrypted)) {
			// Key usage 2 is passed to getKeyAliasesFromKS to pick the keystore entry.
			desecureLargeData(is, os, cert, ksName, ksPwd, 2);
		}
	}
	
	public void desecureLargeData(InputStream toDecrypt, OutputStream decrypted,
			X509Certificate[] cert, String ksName, String ksPwd)
	throws Exception {
		desecureLargeData(toDecrypt, decrypted, cert, ksName, ksPwd, 2);
	}

	/**
	 * The keystore must yield exactly one alias for keyUsage; zero or several aliases abort the
	 * call before any input is read. That alias supplies both the private key and the certificate.
	 */
	public void desecureLargeData(InputStream in, OutputStream decrypted,
			X509Certificate[] cert, String ksName, String ksPwd, int keyUsage)
	throws Exception {

		final int buffSize = 4096;

		PrivateKey pk = null;
		X509Certificate certificate = null;
		boolean chiaveMatching = false;
		List<String> aliases = crypto.getKeyAliasesFromKS(ksName, ksPwd, keyUsage);
		if (aliases == null || aliases.size() == 0) {
			throw new Exception("Nessun certificato presente per il key usage specificato (" + keyUsage + ")");
		}
		if (aliases.size() > 1) {
			throw new Exception("Presenti piu' certificati per il key usage specificato (" + keyUsage + ")");
			
		}
		pk = crypto.getPKFromKS(ksName, aliases.get(0), ksPwd);

	    certificate = crypto.getCertificateFromKS(ksName, aliases.get(0), ksPwd); 
		if (cert != null) {
			if (certificate != null && cert.length > 0) {
				// Overwrites the caller's first array element with the keystore certificate, so
				// the caller sees that change after the call.
				cert[0] = certificate;
			}
			System.out.println("Sto verificando se la chiave di decifratura relativa al certificato di cifra e' buono: " + cert[0].getSubjectDN());
		}
		else System.out.println("Non e' stato individuato alcun certificato di cifra");
		if (pk == null) {
			throw new Exception("Chiave di cifra non trovata");
		}

		// The parser reads the envelope header from the stream at once; the encrypted content is
		// read only later through the recipient's content stream.
		CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(in);
		RecipientInformationStore recipients = ep.getRecipientInfos();

		// Tries each recipient entry with the same private key. An entry the key cannot open is
		// logged and skipped, and the first entry that opens ends the loop.
		for (Iterator<RecipientInformation> it = recipients.getRecipients().iterator(); it.hasNext();) {
			RecipientInformation recipient = it.next();
			CMSTypedStream recData = null;
			if (pk != null) {
				JceKeyTransEnvelopedRecipient recBuild = new JceKeyTransEnvelopedRecipient(pk);
				recBuild.setProvider(new BouncyCastleProvider());
				recBuild.setContentProvider("BC");
				try {
					recData = recipient.getContentStream(recBuild);
				}
				catch (Exception ee) {
					ee.printStackTrace();
					System.out.println("Decifratura non riuscita per " + recipient.getRID().toString());
					continue;
				}
				byte[] chunk = new byte[buffSize];

				int bytesRead = 0;
				try (InputStream s = recData.getContentStream()) {
					// The content is written in chunks of up to 4096 bytes, with a count taken
					// from each read. A failure partway through aborts the call, but bytes already
					// written to the output stay there.
					while ((bytesRead=s.read(chunk))>0) {
						decrypted.write(chunk, 0, bytesRead);
					}
				} catch (Exception e) {
					System.out.println("Errore decifratura per " + recipient.getRID());
					throw new Exception(e);
				}

				chiaveMatching = true;
				break;
			}
			else {
				System.out.println("Non e' stato possibile trovare la chiave privata di decifratura");
			}
		}
		// Reaching here without a match means no recipient entry could be opened with the keystore
		// key.
		if (!chiaveMatching) throw new Exception("Chiave di decifratura errata ");
		else System.out.println("Chiave di decifratura corretta");
	}


}
