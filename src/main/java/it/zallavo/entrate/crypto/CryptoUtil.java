/*
 * Wraps Bouncy Castle and the JCA keystore API to produce and consume CMS messages and X.509
 * material: loading certificates and RSA keys from PKCS12 files, enveloping data for recipients,
 * signing and verifying, and building CSRs and certificates. The constructor registers the "BC"
 * provider, and most methods ask for it by name, so an instance must exist before they are called.
 * Each method stands alone with no shared state; the keystore-backed overloads delegate to the
 * key- and certificate-based ones. Most failures are printed and turned into a null or false
 * return rather than thrown.
 */
package it.zallavo.entrate.crypto;

import it.zallavo.entrate.crypto.data.KeyStoreData;
import it.zallavo.entrate.crypto.data.Pkcs10Data;
import it.zallavo.entrate.crypto.data.SignData;
import it.zallavo.entrate.crypto.data.X509Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.util.encoders.Base64;

public class CryptoUtil {
	
	/**
	 * Security.addProvider does nothing when a provider of the same name is already installed, so
	 * creating many instances adds "BC" only once.
	 */
	public CryptoUtil() {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	
	/**
	 * Reads one certificate, PEM or DER, from a file; returns null on a missing file or unparsable
	 * content, after printing the stack trace.
	 */
	public X509Certificate getCertificateFromFile(String fileName) {
		
	    try {
	    	
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
			X509Certificate certificate = (X509Certificate) certFactory
				.generateCertificate(new FileInputStream(fileName));
		    return certificate;
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	    return null;
	}

	/**
	 * Accepts a certificate as raw DER, as PEM text, or as bare Base64 without PEM armour, and
	 * throws only if the Base64 fallback also fails.
	 */
	public X509Certificate getCertificateFromBytes(byte[] cert)
			throws CertificateException, NoSuchProviderException {
		X509Certificate certificate = null;
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		try {
			certificate =
					(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
		}
		catch (Exception e) {
			byte[] buffer = Base64.decode(cert);
			certificate =
					(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
		}
		
		// Covers the case where the factory returns null instead of throwing, applying the same
		// Base64 fallback.
		if (certificate == null) {
			byte[] buffer = Base64.decode(cert);
			certificate =
					(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
		}
		return certificate;
	}
	
	/**
	 * Loads the PKCS12 file with the given password and returns the certificate stored under
	 * alias, printing it; load errors give null.
	 */
	public X509Certificate getCertificateFromKS(String ksName, String alias, String pwd) {
		
		
		try {
			
			char[] keystorePassword = pwd.toCharArray();
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new FileInputStream(ksName), keystorePassword);
		    X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
		    System.out.println(certificate.toString());
		    return certificate;
		    
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return null;
	
	}
	
	/**
	 * Lists aliases of private-key entries, optionally filtered by a key-usage bit; on any load
	 * error the list built so far (usually empty) is returned.
	 */
	public List<String> getKeyAliasesFromKS(String ksName, String pwd, Integer keyUsage) {
	
		List<String> aliases = new ArrayList<String>();
		try {
			
			char[] keystorePassword = pwd.toCharArray();
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new FileInputStream(ksName), keystorePassword);

			Enumeration<String> allAliases = keystore.aliases();
			while (allAliases.hasMoreElements()) {
				String alias = allAliases.nextElement();
				if (keystore.isKeyEntry(alias)) {
					X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
					// keyUsage indexes the certificate's KeyUsage bits in standard order, so 0
					// selects digitalSignature and 2 keyEncipherment; a null keyUsage accepts
					// every key entry, while a certificate without the extension is rejected
					// whenever a bit is requested.
					if (cert!=null && (keyUsage==null || (cert.getKeyUsage()!=null && cert.getKeyUsage()[keyUsage]))) {
						aliases.add(alias);
					}
				}
			}
		}
		catch (KeyStoreException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return aliases;
	}

	/**
	 * Returns the private key under alias, or null on any keystore error, printing its algorithm
	 * name.
	 */
	public PrivateKey getPKFromKS(String ksName, String alias, String pwd) {
		
		
		try {
			
			char[] keystorePassword = pwd.toCharArray();
			// The keystore password is reused as the entry password, so only keystores where both
			// match, such as those written by importKeyIntoKeystore, can yield a key here.
			char[] keyPassword = pwd.toCharArray();
			KeyStore keystore = KeyStore.getInstance("PKCS12");
		    keystore.load(new FileInputStream(ksName), keystorePassword);
		    PrivateKey key = (PrivateKey) keystore.getKey(alias,
		      keyPassword);
		    System.out.println(key.getAlgorithm());
		    return key;
		    
		}
		catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return null;
	    
	}

	/****************************************************************************************************
	 ** encrypt the data with the encryptionCertificate
	 * @param data the data to be encrypted
	 * @param encryptionCertificate the certificate for the public key that will be used for the encryption
	 * @return the encrypted data
	 *****************/
	public byte[] encryptData(byte[] data, X509Certificate encryptionCertificate) {
		// Wraps the single certificate in a list so the multi-recipient overload does all the
		// work.
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(encryptionCertificate);
		return encryptData(data, certList);
		
	}

	/****************************************************************************************************
 ** encrypt the data with the encryptionCertificates
 * @param data the data to be encrypted
 * @param encryptionCertificateList the certificates for the public key that will be used for the encryption
 * @return the encrypted data
*****************/

	public byte[] encryptData(byte[] data, List<X509Certificate> encryptionCertificateList) {

		//AES-256
		ASN1ObjectIdentifier algo = CMSAlgorithm.AES256_CBC;
		byte[] encryptedData = null;
		// Null data or a null certificate list skips encryption and returns null; any exception
		// inside also leads to null.
		if (null != data && null != encryptionCertificateList) {
			try {
				CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();

				// Each certificate adds a key-transport recipient, so one random AES content key
				// is wrapped once per recipient public key and any of the matching private keys
				// can open the message.
				for (X509Certificate encryptionCertificate : encryptionCertificateList) {
					cmsEnvelopedDataGenerator
						.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encryptionCertificate));
				}

				CMSTypedData msg = new CMSProcessableByteArray(data);
				// The content encryptor generates the symmetric key and IV itself; the resulting
				// DER encoding carries the algorithm identifier, so decryptors need not be told
				// it.
				OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(algo).setProvider("BC").build();
				CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(msg, encryptor);
				encryptedData = cmsEnvelopedData.getEncoded();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return encryptedData;
	}

	/****************************************************************************************************
	 ** decrypt the data with the decryptionKey
	 * @param encryptedData the data to be decrypted
	 * @param decryptionKey the private key that will be used for the decryption
	 * @return the decrypted data
	 *****************/
	public byte[] decryptData(byte[] encryptedData, PrivateKey decryptionKey) {
		byte[] decryptedData = null;
		if (null != encryptedData && null != decryptionKey) {
			try {

				CMSEnvelopedData envelopedData = new CMSEnvelopedData(encryptedData);

				Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();

				// Recipients are tried in order and the first one the key can unwrap supplies the
				// plaintext; this also opens messages built by envelopData, since the cipher is
				// read from the message.
				for (RecipientInformation recipientInfo : recipients) {
					try {
						return recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(decryptionKey));
					}
					catch (CMSException e) {
						continue;
					}
				}

			}
			catch (CMSException e) {
				e.printStackTrace();
			}
		}
		return decryptedData;
	}

	
	/**
	 * Convenience form for a single signer, delegating to the list-based overload.
	 */
	public byte[] signData(byte[] data, X509Certificate signingCertificate, PrivateKey signingKey) {
		
		SignData sd = new SignData(signingCertificate, signingKey);
		List<SignData> sdList = new ArrayList<SignData>();
		sdList.add(sd);
		return signData(data, sdList);
		
	}
	
	
	/**
	 * Builds one CMS SignedData with a SignerInfo per entry of sdList; any failure, including a
	 * non-RSA key, returns null.
	 */
	public byte[] signData(byte[] data, List<SignData> sdList) {
		
		byte[] signedMessage = null;
		try {
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
			
			CMSTypedData cmsData= new CMSProcessableByteArray(data);

			
			for (SignData sd : sdList) {
				
				
				System.out.println("Adding signer...");
				X509Certificate signingCertificate = sd.getSigningCertificate();
				PrivateKey signingKey = sd.getSigningKey();
				certList.add(signingCertificate);
				
				// The signature algorithm is fixed to SHA256withRSA, so every signing key must be
				// RSA.
				ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(signingKey);
				cmsGenerator.addSignerInfoGenerator(
					        new JcaSignerInfoGeneratorBuilder(
					                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner,
											signingCertificate));
				
			}
			// All signer certificates are embedded, which lets verifSignedData find each signer's
			// certificate by its SID without an external store.
			Store certs = new JcaCertStore(certList);
			cmsGenerator.addCertificates(certs);

			// second parameter: encapsulate the signed content
			CMSSignedData cms = cmsGenerator.generate(cmsData, true);
			signedMessage = cms.getEncoded();
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		return signedMessage;
	}
	
	
	/****************************************************************************************************
	 * Verifies a signedData
	 * @param signedData
	 * @param detachedSign
	 * @return
	 *****************/
	public boolean verifSignedData(byte[] signedData, byte[] detachedSign) {
		
		try {
			CMSSignedData cmsSignedData = null;
			// With a detached signature, signedData is the raw content and detachedSign the CMS
			// structure; otherwise signedData must be an encapsulated SignedData such as signData
			// produces.
			if (detachedSign!=null) {
				CMSProcessableByteArray cmsBA = new CMSProcessableByteArray(signedData);
				cmsSignedData = new CMSSignedData(cmsBA, detachedSign);
				
			}
			else {
				cmsSignedData = new CMSSignedData(signedData);
			}
			
			CMSTypedData data = cmsSignedData.getSignedContent();
			System.out.println("content : " + data.getContent().toString());
			// get a Store of certificates that have come with the message
			Store<X509CertificateHolder> certs = cmsSignedData.getCertificates();

			//get the SignerInfo objects
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			Collection<SignerInformation> signerCollection = signers.getSigners();
			// A message with no signers is rejected rather than being accepted vacuously.
			if (signerCollection.isEmpty()) {
				return false;
			}

			for (SignerInformation signer : signerCollection) {
				System.out.println("Checking signer...");
				// The signer certificate must be among the certificates carried in the message; a
				// signer with no match makes the whole check fail.
				Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
				if (certCollection.isEmpty()) {
					return false;
				}
				for (X509CertificateHolder certHolder : certCollection) {
					// Every signer and every matching certificate must verify, so a single bad
					// signature among several returns false.
					boolean check = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certHolder));
					if (check==false) {
						return false;
					}
				}
			}
			return true;
			
		}
		catch (StoreException e) {
			e.printStackTrace();
		}
		catch (OperatorCreationException e) {
			e.printStackTrace();
		}
		catch (CertificateException e) {
			e.printStackTrace();
		} catch (CMSException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Looks up the recipient certificate in a PKCS12 keystore, then envelopes data for it.
	 */
	public byte[] envelopData(byte[] signedData, String ksFileName, String ksAlias, String ksFilePwd) {
		X509Certificate cert = getCertificateFromKS(ksFileName, ksAlias, ksFilePwd);
		return envelopData(signedData, cert);
	}
	
	
	/**
	 * Envelopes data for a single recipient and returns the DER encoding, or null on encoding or
	 * CMS errors.
	 */
	public byte[] envelopData(byte[] data, X509Certificate recipientCert) {
		
		CMSTypedData msg;
		try {
			msg = new CMSProcessableByteArray(data);
			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
	
		
			edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider(BouncyCastleProvider.PROVIDER_NAME));
			
			// Unlike encryptData, which uses AES-256-CBC, this content cipher is Triple DES in CBC
			// mode.
			CMSEnvelopedData ed = edGen.generate(msg, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(BouncyCastleProvider.PROVIDER_NAME).build());
			return ed.getEncoded();
		}
		catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		catch (CMSException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * The same password opens the keystore and the key entry, and the certificate identifies which
	 * recipient in the message to decrypt for.
	 */
	public byte[] extractEnvelopedData(byte[] data, String ksFileName, String ksAlias, String ksFilePwd) {
		X509Certificate cert = getCertificateFromKS(ksFileName, ksAlias, ksFilePwd);
		PrivateKey privateKey = getPKFromKS(ksFileName, ksAlias, ksFilePwd);
		return extractEnvelopedData(data, privateKey, cert);
	}
	
	/**
	 * Without a certificate, the first recipient in the message is used.
	 */
	public byte[] extractEnvelopedData(byte[] data, PrivateKey pk) {
		return extractEnvelopedData(data, pk, null);
	}
	
	/**
	 * Uses the streaming parser and copies the decrypted stream into memory; returns null when no
	 * recipient is found or decryption fails.
	 */
	public byte[] extractEnvelopedData(byte[] data, PrivateKey pk, X509Certificate cert) {
		
		byte[] decryptedBody = null;
		try {
			String keyAlgo = pk.getAlgorithm();
			System.out.println("Key algo : " + keyAlgo);
			System.out.println("Body len : " + data.length);
			
			CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(data);
			RecipientInformation recipient = null;
			if (cert!=null) {
			
				// The issuer DN string from the certificate is reparsed into an X500Name so that
				// issuer plus serial number can match a KeyTransRecipientId in the message.
				X500Name x500Name = new X500Name(cert.getIssuerX500Principal().getName());
				KeyTransRecipientId recipientId = new KeyTransRecipientId(x500Name,
								cert.getSerialNumber());
			
			
				recipient = parser.getRecipientInfos().get(recipientId);
				System.out.println("Recipient issuer (from certificate) : "  + recipientId.getIssuer());
			}
			else {
				// With no certificate to match against, the first recipient is assumed to be ours;
				// if the key does not fit it, decryption throws and null is returned.
				Iterator<RecipientInformation> it = parser.getRecipientInfos().iterator();
				if (it.hasNext()) {
					recipient = it.next();
				}
			}
			
			if (recipient != null) {
					System.out.println("Recipient issuer (found)  : "  + ((KeyTransRecipientId)recipient.getRID()).getIssuer());
					// The parser is single pass, so the content stream can be read only once.
					CMSTypedStream recData = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(pk).setProvider("BC"));
					InputStream is2 = recData.getContentStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int l = -1;
					// read returns -1 at end of stream, which stops the loop; a 2500-byte body is
					// copied as 1024, 1024 and 452 bytes.
					while ((l = is2.read(buf, 0 , 1024))> 0) {
						baos.write(buf, 0, l);
					}
					decryptedBody = baos.toByteArray();
					baos.close();
			}
		}
		catch (CMSException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return decryptedBody;
		
	}
	
	/****************************************************************************************************
	 ** generate an RSA keypair
	 *
	 *****************/
	public KeyPair generateKeyPair(int size) {
		// Generates an RSA key pair of size bits, for example 2048, through the BC provider; an
		// unavailable algorithm or provider yields null.
		KeyPair keyPair = null;
		try {
			KeyPairGenerator keyPairGenerator =
					KeyPairGenerator.getInstance("RSA", "BC");
			keyPairGenerator.initialize(size);
			keyPair = keyPairGenerator.generateKeyPair();
			
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return keyPair;
	}
	
	/**
	 * Creates a new key pair of params' key size and delegates; this overload does not expose the
	 * pair, while the other one takes a pair the caller already holds.
	 */
	public boolean generatePkcs10(String subject, Pkcs10Data params, String outFileName) {
		
		KeyPair pair = generateKeyPair(params.getKeysize());
		return generatePkcs10(pair, subject, params, outFileName);
	}
		
		
		/**
		 * Signs a PKCS#10 request for subject with the pair's private key and writes it to
		 * outFileName; returns true once written and false on signer or I/O errors.
		 */
		public boolean generatePkcs10(KeyPair pair, String subject, Pkcs10Data params, String outFileName) {
			
			String encoding = params.getFormat();
		try {
			JcaPKCS10CertificationRequestBuilder builder =
					new JcaPKCS10CertificationRequestBuilder
							(new X500Principal(subject), pair.getPublic());
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(params.getSignatureAlgorithm());
			String challengePwd = params.getChallengePassword();
			if (challengePwd != null) {
				DERPrintableString string;
				// In PEM mode the challenge password is stored Base64-encoded inside the
				// PrintableString; in any other mode it is stored as given.
				if (encoding.equals("PEM")) {
					string = new DERPrintableString(Base64.toBase64String(challengePwd.getBytes()));
				}
				else {
					string = new DERPrintableString(challengePwd);
				}

				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, string);
			}
			String email = params.getEmail();
			if (email != null) {
				ExtensionsGenerator extGen = new ExtensionsGenerator();
				// An email becomes a non-critical subjectAltName rfc822Name, carried in the PKCS#9
				// extensionRequest attribute so that the issuing CA can copy it into the
				// certificate.
				extGen.addExtension(Extension.subjectAlternativeName,
						false,
						new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
				Extensions extensions = extGen.generate();
				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
			}

			ContentSigner signer = csBuilder.build(pair.getPrivate());
			PKCS10CertificationRequest csr = builder.build(signer);
			// Only the exact string "PEM" selects PEM text; any other format, including "pem",
			// writes the binary DER encoding.
			if (encoding.equals("PEM")) {
				JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new FileWriter(outFileName));
				jcaPEMWriter.writeObject(csr);
				jcaPEMWriter.close();
			}
			else {
				FileOutputStream out = new FileOutputStream(outFileName);
				out.write(csr.getEncoded());
				out.close();
			}
			return true;
			
		}
		catch (OperatorCreationException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/****************************************************************************************************
	 ** generate a self signed certificate
	 *****************/
	public X509Certificate generateSelfSignedCertificate(String issuerDn,
			String subjectDn,
			BigInteger sn,
			KeyPair pair,
			Date from,
			int days,
			String algorithm) throws CertificateException {
		// Builds an X.509 v1 certificate, which carries no extensions, signed with the private key
		// of pair; issuerDn and subjectDn are separate arguments and need not be equal.
		try {
			Security.addProvider(new BouncyCastleProvider());
			// A name such as "SHA256withRSA" is mapped to its signature OID, and the digest OID is
			// derived from it.
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

			AsymmetricKeyParameter privateKeyAsymKeyParam = PrivateKeyFactory.createKey(pair.getPrivate().getEncoded());
			SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());

			// The lightweight RSA signer is used, so pair must be an RSA key pair.
			ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyAsymKeyParam);
			X500Name issuer = new X500Name(issuerDn);
			X500Name subject = new X500Name(subjectDn);

			// The cast to long keeps the product from overflowing int: 30 days gives 30 × 86400000
			// = 2,592,000,000 ms, above the int maximum of 2,147,483,647.
			Date to = new Date(from.getTime() + (long)days * 86400000l);

			// A null serial is replaced by a random non-negative 64-bit value, between 0 and 2^64
			// − 1.
			if (sn == null) {
				sn = new BigInteger(64, new SecureRandom());
			}

			X509v1CertificateBuilder v1CertGen = new X509v1CertificateBuilder
					(issuer, sn, from, to, subject, subPubKeyInfo);
			X509CertificateHolder		certificateHolder = v1CertGen.build(sigGen);
			return new	JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(certificateHolder);
		}
		catch (CertificateException ce) {
			// CertificateExceptions pass through unchanged, while every other exception is wrapped
			// in one, so callers handle a single checked type.
			throw ce;
		}
		catch (Exception e) {
			throw new CertificateException(e);
		}
	}
	
	/**
	 * Creates a CA certificate with a fresh 2048-bit key, optionally writing it to a PEM file and
	 * storing key and certificate in a keystore; any failure prints the error and returns null.
	 */
	public X509Certificate generateRootCertificate(X509Data params, KeyStoreData ksParams) {
		Security.addProvider(new BouncyCastleProvider());

		// Null algorithms default to RSA keys signed with SHA256withRSA; a different keyAlgo needs
		// a matching signAlgo for the signer to build.
		String keyAlgo = params.getKeyAlgo()!=null?params.getKeyAlgo():"RSA";
				
		String signAlgo = params.getSignAlgo()!=null?params.getSignAlgo():"SHA256withRSA";
				
		String certFile = params.getCertificateFile();
		String ksFile = ksParams.getKsFile();		
		String ksAlias = ksParams.getKsAlias();
		String ksPwd = ksParams.getKsPwd();
		String ksType = ksParams.getKsType();
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgo, "BC");
			keyPairGenerator.initialize(2048);
		
			// Validity runs from now to the same instant one year later, as computed by Calendar.
			Calendar calendar = Calendar.getInstance();
			Date startDate = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			Date endDate = calendar.getTime();
		
			KeyPair rootKeyPair = keyPairGenerator.generateKeyPair();

			BigInteger rootSerialNum = new BigInteger(64, new SecureRandom());
		
			X500Name rootCertIssuer = new X500Name(params.getCertificateIssuer());
			// Issuer and subject are the same name, which makes the certificate self-issued.
			X500Name rootCertSubject = rootCertIssuer;
			ContentSigner rootCertContentSigner = new JcaContentSignerBuilder(signAlgo)
							.setProvider("BC").build(rootKeyPair.getPrivate());
			X509v3CertificateBuilder rootCertBuilder =
					new JcaX509v3CertificateBuilder(rootCertIssuer,
							rootSerialNum,
							startDate,
							endDate,
							rootCertSubject,
							rootKeyPair.getPublic());
		
			JcaX509ExtensionUtils rootCertExtUtils = new JcaX509ExtensionUtils();

			// basicConstraints is critical with CA set to true, so the certificate can sign
			// others; the subject key identifier is derived from the public key.
			rootCertBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			rootCertBuilder.addExtension(Extension.subjectKeyIdentifier, false, rootCertExtUtils.createSubjectKeyIdentifier(rootKeyPair.getPublic()));
			X509CertificateHolder rootCertHolder = rootCertBuilder.build(rootCertContentSigner);
			X509Certificate rootCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(rootCertHolder);
			// The certificate file is written before the keystore import, so if the import fails
			// the PEM file remains while null is returned.
			if (certFile != null) {
				writeCertToFileBase64Encoded(rootCert, params.getCertificateFile(), "PEM");
			}

			// The keystore step needs password, alias and type as well; null values there raise
			// exceptions that end in a null return.
			if (ksFile != null) {
				importKeyIntoKeystore(rootKeyPair.getPrivate(),
						ksPwd,
						ksFile,
						rootCert,
						ksAlias,
						ksType);
			}
			return rootCert;
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		catch (OperatorCreationException e) {
			e.printStackTrace();
		}
		catch (CertIOException e) {
			e.printStackTrace();
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Stores the key with a one-element chain under alias, creating the keystore when the file is
	 * missing and rewriting the file afterwards.
	 */
	public void importKeyIntoKeystore(Key privatekey,
			String keystorePassword,
			String keystoreFile,
			X509Certificate cert,
			String alias,
			String storeType) throws Exception {
	
		KeyStore ks = KeyStore.getInstance(storeType, "BC");
	
		File file = new File(keystoreFile);
		// An existing file is loaded so its other entries survive; a wrong password makes load
		// throw and nothing is written.
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			ks.load(fis, keystorePassword.toCharArray());
			System.out.println("ks " + keystoreFile + " gia' presente");
			fis.close();
		}
		else {
			System.out.println("ks " + keystoreFile + " non presente");
			// Loading from a null stream initialises an empty keystore of the requested type.
			ks.load(null, keystorePassword.toCharArray());
		}
	
	
		X509Certificate [] lcerts = { cert };
		// setKeyEntry replaces any existing entry with the same alias, and the key is protected by
		// the keystore password.
		ks.setKeyEntry(alias, privatekey, keystorePassword.toCharArray(), lcerts);
	
		// Save the new keystore contents
		FileOutputStream out = new FileOutputStream(keystoreFile);
		// The whole keystore is written back, replacing the previous file contents.
		ks.store(out, keystorePassword.toCharArray());
		out.close();
	}
	
	/**
	 * Writes a certificate as PEM text or as raw DER, depending on the encoding argument.
	 */
	public void writeCertToFileBase64Encoded(Certificate certificate, String fileName,
											 String encoding) throws Exception {
		// The comparison is exact and case-sensitive: "PEM" writes armoured Base64 text, while
		// every other value, "pem" and "DER" included, writes binary DER and not Base64.
		if (encoding.equals("PEM")) {
			JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new FileWriter(fileName));
			jcaPEMWriter.writeObject(certificate);
			jcaPEMWriter.close();
		}
		else {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(certificate.getEncoded());
			out.close();
		}
	}
	

}
