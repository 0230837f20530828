/*
 * Produces a CMS (PKCS#7) signature of a byte stream with BouncyCastle, writing the signed
 * structure to an output stream as the data is read. The streaming entry point first builds a
 * stream generator from a keystore. It selects the single key alias matching the configured key
 * usage, loads that alias's certificate and private key, registers one signer and attaches the
 * certificate. CTConfig flags choose the signer: a CAdES variant that adds a signingCertificateV2
 * attribute, a SHA1withRSA variant, or SHA256withRSA by default. Any signer that is added has
 * cmsAlgorithmProtect stripped from its signed attributes.
 */
package it.zallavo.entrate.crypto.telem;

import it.zallavo.entrate.crypto.CryptoUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SignVer {

	/**
	 * Chunk size for the copy loop; it only bounds memory per read, not the size of the input.
	 */
	private final int STREAMBUFFERSIZE = 4096;

	private CryptoUtil crypto = new CryptoUtil();

	/**
	 * 
	 * 
	 * E' possibile richiedere una firma rispetto allo standard SHA1 oppure SHA256,
	 * firma Cades 256.
	 *	
	 *				
	 * @param isName				Nome del file di input
	 * @param osName				Nome dell'out put firmato
	 * @param encapsulated			True - Encapsulated
	 * 			
	 * @throws Exception
	 */
	public void streamSign(String isName, String osName, boolean encapsulated, String ksPath, String ksPwd)  throws Exception  {
		// The nested try-with-resources closes the output before the input, also when signing
		// throws, so a partially written file may remain at osName.
		try (InputStream in = new FileInputStream(isName)) {
			try (OutputStream os = new FileOutputStream(osName)) {
				streamSign(in, os, encapsulated, ksPath, ksPwd);
			}
		}
	}

	
	/**
	 * 
	 * @param is			Input stream
	 * @param os			Output stream
	 * @param encapsulated	True if Encapsulated
	 * @throws Exception
	 */
	public void streamSign(InputStream is, OutputStream os, boolean encapsulated, String ksPath, String ksPwd)  throws Exception  
	{
		// The generator, keys and configuration are resolved before open is called, so keystore
		// and configuration errors surface before any bytes reach os.
		CMSSignedDataStreamGenerator signGen = prepareCMSSignedDataStreamGenerator(ksPath, ksPwd);
		
		// With encapsulated true the content is embedded in the signed data; with false the output
		// is a detached signature holding only the signer information and the certificate.
		OutputStream sigout = signGen.open(os, encapsulated);

		byte[] data = new byte[STREAMBUFFERSIZE];

		int iread;
		// Bytes written to sigout are digested as they pass through; an empty input still yields a
		// signature over zero bytes.
		while((iread = is.read(data)) != -1) {
			sigout.write(data, 0, iread);
		}            
		// Closing sigout computes the signature and writes the signer infos, so it must come after
		// the last write.
		sigout.close();
	}
	
	/**
	 * @param ksPath		Path del keystore
	 * @param ksPwd			Password del keystore
	 * @return
	 * @throws Exception
	 */
	private CMSSignedDataStreamGenerator prepareCMSSignedDataStreamGenerator(String ksPath, String ksPwd) throws Exception {
		CMSSignedDataStreamGenerator signGen = new CMSSignedDataStreamGenerator(); 

		ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
		X509Certificate cert = null;

		// The configured key usage, or null when it is absent, filters the keystore aliases;
		// exactly one alias must match, and both zero and several matches throw.
		Integer keyUsage = CTConfig.getIntValue("KEYUSAGEALLOWED", null);
		List<String> aliases = crypto.getKeyAliasesFromKS(ksPath,ksPwd, keyUsage);

		if (aliases==null || aliases.size()==0)
			throw new Exception("Nessun certificato presente per il key usage specificato (" + keyUsage + ")");

		PrivateKey pk = null;
		if (aliases.size()>1)
			throw new Exception("Presenti piu' certificati per il key usage specificato (" + keyUsage + ")");

		// The certificate and the private key are read under the same alias, so the signature
		// verifies against the embedded certificate.
		cert = crypto.getCertificateFromKS(ksPath, aliases.get(0), ksPwd);
		if (cert==null)
			throw new Exception("Non e' stato possibile trovare il certificato di firma nel vault di default");

		pk = crypto.getPKFromKS(ksPath, aliases.get(0), ksPwd);
		
		if (pk == null)
			throw new Exception("Key usage non trovato nel vault di default");

		if (pk != null) {
			// The cast holds because addSignerCMSGenerator returns the same generator it received.
			signGen = (CMSSignedDataStreamGenerator) addSignerCMSGenerator(signGen, cert, pk);

			cert = crypto.getCertificateFromBytes(cert.getEncoded());
			certList.add(cert);
		}
							
		// Only the signing certificate goes into the certificate set; no chain is added.
		JcaCertStore jcaCertStore = new JcaCertStore(certList);
		signGen.addCertificates(jcaCertStore);
			
		return signGen;
	}

	private CMSSignedGenerator addSignerCMSGenerator(CMSSignedGenerator signGen, X509Certificate cert, PrivateKey pk) throws Exception {
		
		// This signer is built up front because both the CAdES branch and the default branch use
		// it; provider "BC" must be registered in the JCA, otherwise build fails.
		ContentSigner sha256signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(pk);
		JcaSignerInfoGeneratorBuilder genBuild = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());

    	String signAsCades = CTConfig.getStringValue("SIGNASCADES", "");
    	String shaAlgo 	   = CTConfig.getStringValue("SHAALGORITHM", "");

		SignerInfoGenerator signInfoGen = null; 

		// SIGNASCADES takes precedence, so when it is "1" SHAALGORITHM is ignored. Example:
		// SIGNASCADES "0" with SHAALGORITHM "1" gives SHA1withRSA, and both set to "" gives
		// SHA256withRSA.
		if ("1".equals(signAsCades)) {

		    // The default generator merges these attributes with the standard ones it computes for
		    // each signature, such as content type and message digest.
		    DefaultSignedAttributeTableGenerator defaultSignedAttributeTableGenerator = 
		    		new DefaultSignedAttributeTableGenerator(
		    		addSigningCertificatev2(cert, null));
		    genBuild.setSignedAttributeGenerator(defaultSignedAttributeTableGenerator);

			signInfoGen = genBuild.build(sha256signer, cert);

		} else if ("1".equals(shaAlgo)) {

			ContentSigner sha1signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(pk);
			signInfoGen = genBuild.build(sha1signer, cert);

		}  else {

			if (signGen instanceof CMSSignedDataStreamGenerator) {
				signInfoGen = genBuild.build(sha256signer, cert);
			} else if (signGen instanceof CMSSignedDataGenerator) {
				signInfoGen = genBuild.build(sha256signer, cert);
			}
		}
		
		if (signInfoGen != null) {

			// The table generator is captured in a final local because signInfoGen is reassigned
			// below; the wrapper delegates to the original generator and then drops one attribute.
			final CMSAttributeTableGenerator sAttrGen = signInfoGen.getSignedAttributeTableGenerator();
			
			// rimuove l'attributo cmsAlgorithmProtect dagli attributi firmati
			signInfoGen = new SignerInfoGenerator(signInfoGen, 
					new DefaultSignedAttributeTableGenerator() {

				@Override
				public AttributeTable getAttributes(Map parameters) {
					AttributeTable ret = sAttrGen.getAttributes(parameters);

					// remove returns a new table without cmsAlgorithmProtect and leaves the source
					// table as it was.
					return ret.remove(CMSAttributes.cmsAlgorithmProtect);
				}
			}, signInfoGen.getUnsignedAttributeTableGenerator());

			// If no branch produced a SignerInfoGenerator, the generator is returned with no
			// signer added.
			signGen.addSignerInfoGenerator(signInfoGen);
		}
		
		return signGen;
	}
	

	/**
	 * @param signingCert		certificato di firma
	 * @param signedAttr		attributi firmati (the AttributeTable)
	 * @return
	 * @throws Exception
	 */
	private AttributeTable addSigningCertificatev2(X509Certificate signingCert, AttributeTable signedAttr) throws Exception {
		// With a null table a fresh one is started; an existing signingCertificateV2 entry would
		// be overwritten by the put below.
		Hashtable<Object, Object> signedAttrs = null;
		if (signedAttr != null)
			signedAttrs = signedAttr.toHashtable();
		else 
			signedAttrs = new Hashtable<Object, Object>();

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The hash covers the full DER encoding of the certificate, not only its public key.
		byte[] dgst = md.digest(signingCert.getEncoded());
		AlgorithmIdentifier algoID = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
		
		// Re-reading the issuer's encoded form keeps the exact issuer bytes from the certificate
		// when building the X500Name.
		ASN1InputStream asn1Is = new ASN1InputStream(signingCert.getIssuerX500Principal().getEncoded());
		ASN1Primitive obj = asn1Is.readObject();
		asn1Is.close();
		
		X500Name name = X500Name.getInstance((ASN1Sequence) obj);

		GeneralName gn = new GeneralName(name);
		GeneralNames gns =  new GeneralNames(gn);
		ASN1Integer sn = new ASN1Integer(signingCert.getSerialNumber());
		// The issuer name plus the serial number identify the certificate alongside its hash in
		// the ESSCertIDv2.
		IssuerSerial is = new IssuerSerial(gns, sn);

		ESSCertIDv2[] esscert = new ESSCertIDv2[1];

		esscert[0] = new ESSCertIDv2(algoID, dgst, is);
		
		SigningCertificateV2 signingCertV2 = new SigningCertificateV2(esscert);

		// aggiunge l'attributo signingCertificateV2
		signedAttrs.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, 
				new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet (signingCertV2)));

		return new AttributeTable(signedAttrs);
	}
}
