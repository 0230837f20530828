/*
 * Reads the signed and unsigned attribute tables of a CMS SignerInformation, extracts
 * single-valued signed attributes such as signing time, reads a signature time-stamp token from
 * the unsigned attributes, and checks or adds the ESS signing-certificate attribute. An instance
 * is built from one signer. The constructor looks for the version 1 signing-certificate attribute
 * first, and for version 2 only when version 1 is absent, and records which format it found.
 * checkSigningCertificate and getSignatureFormat then read that stored state. The static helpers
 * all reach the signer's ASN.1 structure through getSignedAttributes and getUnsignedAttributes.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

public class CADESUtils {
	/**
	 * Written as the algorithm identifier of the ESSCertIDv2 built by addSigningCertificatev2,
	 * next to a hash computed with digestAlgorithm, so the two constants must name the same
	 * algorithm.
	 */
	final public static String digestAlgorithmOID = "2.16.840.1.101.3.4.2.1";
	final public static String digestAlgorithm = "SHA-256";	
	/**
	 * Attribute values found by the constructor; after construction at most one of attr_v1 and
	 * attr_v2 is set, because attr_v2 is looked up only when attr_v1 is null.
	 */
	Attribute attr_v1 = null; 
	Attribute attr_v2 = null;
	/**
	 * Format code returned by getSignatureFormat: it stays IS_PKCS7 unless the constructor finds a
	 * signing-certificate attribute, and then becomes IS_CADES_V1 for version 1 or IS_CADES for
	 * version 2.
	 */
	private int isv2 = parameters.IS_PKCS7;
	
	public CADESUtils(SignerInformation information) {
		try {
			attr_v1 = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificate, "SigningAttribute", information);
			if (attr_v1 == null) {
				attr_v2 = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, "SigningAttribute", information);
				if (attr_v2 != null) isv2 = parameters.IS_CADES;
			}
			else isv2 = parameters.IS_CADES_V1;
		} catch (Exception e) {
			// Any failure while reading the attributes leaves the signer treated as having no
			// signing-certificate attribute, so checkSigningCertificate then returns 1.
			this.attr_v1 = null;
			this.attr_v2 = null;
		}
	}
	
	/**
	 * Returns null, not an empty table, when the SignerInfo has no unsigned-attribute set, so
	 * callers must check for null.
	 */
	public static AttributeTable getUnsignedAttributes(SignerInformation information) {
		SignerInfo info = information.toASN1Structure();
		ASN1Set set = info.getUnauthenticatedAttributes();
		if (set == null) return null;
		AttributeTable unsignedAttributeValues = new AttributeTable(set);
		return unsignedAttributeValues;
	}
	
	/**
	 * Same as getUnsignedAttributes but for the signed attributes, which the constructor and
	 * getSingleValuedSignedAttribute rely on; null when absent.
	 */
	public static AttributeTable getSignedAttributes(SignerInformation information) {
		SignerInfo info = information.toASN1Structure();
		ASN1Set set =	info.getAuthenticatedAttributes();
		if (set == null) return null;
		AttributeTable signedAttributeValues = new AttributeTable(set);			
		return signedAttributeValues;
	}

	
	/**
	 * Returns null when there are no signed attributes, when none has this OID, or when more than
	 * one does; printableName appears only in the log message for the duplicate case. Example: two
	 * signing-time attributes give v.size() == 2, so a line is logged and null is returned, the
	 * same result as a missing attribute.
	 */
	private static Attribute getSingleValuedSignedAttribute(ASN1ObjectIdentifier attrOID, String printableName, SignerInformation information) throws CMSException {
		AttributeTable		    signedAttrTable = getSignedAttributes(information);
	
		if (signedAttrTable == null) return null;
		ASN1EncodableVector v = signedAttrTable.getAll(attrOID);
		switch (v.size()) {
		case 0:
			return null;
		case 1:
			Attribute t = (Attribute)v.get(0);
			return t;
		default:
			CTLog.log2("The SignedAttributes in a signerInfo MUST NOT "
					+ "include multiple instances of the "
					+ printableName + " attribute");
			return null;
		}
	}

	
	/**
	 * Returns null when the attribute is missing or duplicated, when its first value is not a Time
	 * structure, or when getTime fails with StringIndexOutOfBoundsException on the stored time
	 * text.
	 */
	public static Date getSigningTime(SignerInformation information) throws CMSException {
		Attribute   validSigningTime = getSingleValuedSignedAttribute(CMSAttributes.signingTime, "signing-time", information);		
		
		if (validSigningTime == null) return null;
		
		try {
			ASN1Encodable ae = validSigningTime.getAttrValues().getObjectAt(0);
	
			Time tm = Time.getInstance(ae);
			try {
				if (tm == null) return null;
				// The result is discarded; the call only makes a bad time string fail here, so the
				// method returns null instead of letting getDate throw to the caller.
				tm.getTime();
			} catch (java.lang.StringIndexOutOfBoundsException e) {
				return null;
			}
			
			return tm.getDate();
		} catch (IllegalArgumentException e) {
			CTLog.log2("signing-time attribute value not a valid 'Time' structure");
			return null;
		}
	}

	/**
	 * Opens the named file, has verifier parse it as CMS signed data with canbeb64 passed through,
	 * and accepts it only when it has exactly one signer, whose token is then read by the
	 * SignerInformation overload. An exception while opening or parsing is printed and gives null,
	 * as does a signer count of zero or more than one.
	 */
	public static TimeStampToken readTimestampToken(String signed_filename, boolean canbeb64) throws Exception{	  
			CMSSignedData signature = null;
			SignerInformation signer = null;
			
			FileInputStream is = null;
			 
			 try {
				 is = new FileInputStream(signed_filename);
			     	 
				  signature=verifier.getCMSSigneDataDERFormat(is, canbeb64);
				  
				  SignerInformationStore signerInfos = signature.getSignerInfos();

				  int size = signerInfos.size();
				  if (size == 0) {
					  CTLog.log3("Il numero dei firmatari e' 0");  
					  return null;
				  }

				  if (size > 1) {
					  CTLog.log3("Il numero dei firmatari e' > 1");  
					  return null;
				  }

				
				// The size checks above leave exactly one signer, so next() has an element to
				// return.
				Iterator<SignerInformation>	 it1 = signature.getSignerInfos().getSigners().iterator();
				signer = it1.next();
			  
	
			  } 
			  catch (Exception e) { 
			      if (is != null) try {is.close();} catch (Exception e1){}
				  e.printStackTrace(); 
				  return null;
			  }
			  finally {
			      if (is != null) try {is.close();} catch (Exception e1){}
			  }

			  // Leggo il time-stamp token
			  return readTimestampToken(signer);

	}
	
	
	/**
	 * Builds the token from the ContentInfo in the first value of the signature time-stamp token
	 * attribute, and returns null when there are no unsigned attributes or no such attribute.
	 * Exceptions from ContentInfo.getInstance or the TimeStampToken constructor are not caught and
	 * reach the caller.
	 */
	public static TimeStampToken readTimestampToken(SignerInformation information) throws Exception{	  				  
		TimeStampToken timeStampToken = null;
		AttributeTable attrs = getUnsignedAttributes(information);
		Attribute att = null;
		
		if (attrs != null) {
			att = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			
			if (att != null) {
				ContentInfo contentInfo = ContentInfo.getInstance(att.getAttrValues().getObjectAt(0));						
				timeStampToken = new TimeStampToken(contentInfo);						
			}
			else {
				return null;
			}
			
			
		}
		else {
			return null;
		}
			
		return timeStampToken;
	}
	
	// resituzuine:
	// 0;			  -> ok
	// 1;			  -> attributo signing certificate assente
	// 318; // ERROR: checking the signing certificate attribute
	// 320; // ERROR: check hash signing certificate
	// 322; // CMS10. hash algorithm  of signing certificate not valid
	// 335 	// error: issuer name o serial number del signer mancanti
	public int checkSigningCertificate(Store cs, X509Certificate cert, SignerId SID) throws Exception {
		// Entry 0 of each ESSCertID list is checked against cert; later entries are looked up in
		// cs by issuer and serial. The result is 0 when entry 0's hash matches.
		X509CertificateHolder				certHolder = null;
		X509Certificate						certificato_da_verificare = null;
		boolean								trovato = false;
		byte[]								imprint = null;
		ASN1Set 							set = null;
		CertID 								certID = null;
		boolean 							is_v2 = false;
		
		// Uses whichever attribute the constructor stored; is_v2 selects the ESSCertIDv2 parsing
		// path for every element below.
		if (attr_v1 != null) {
			is_v2 = false;
			set = attr_v1.getAttrValues();
		}
		else if (attr_v2 != null){
			is_v2 = true;
			set = 	attr_v2.getAttrValues();
		}
		else return 1;
			
		
		int  size_essc = set.size();


		SigningCertificate 		signCert = null;
		SigningCertificateV2	signCertV2 = null;
		
		ESSCertID[] esscertid = null;
		ESSCertIDv2[] esscertid_v2 = null;
		
		int	esscertid_size = 0;
		
		
		// Each value in the attribute set is parsed as a SigningCertificate or
		// SigningCertificateV2, and k restarts at 0 for each one.
		for (int j = 0; j < size_essc; j++) {
			ASN1Encodable obj = set.getObjectAt(j);
			
			if (is_v2) {
				signCertV2 = SigningCertificateV2.getInstance(obj);
				esscertid_v2 = signCertV2.getCerts();
				esscertid_size = esscertid_v2.length;
			}
			else {			
				signCert = SigningCertificate.getInstance(obj);
				esscertid = signCert.getCerts();
				esscertid_size = esscertid.length;
			}
			
			for (int k = 0; k < esscertid_size; k++) {
				
				if (is_v2) {
					certID = new CertID(ESSCertIDv2.getInstance(esscertid_v2[k]));				
				}
				else {
					certID = new CertID(ESSCertID.getInstance(esscertid[k]));				
				}
				IssuerSerial is = certID.getIssuerSerial();
		        Object o = null;
		        Collection coll = null;
		        X500Name		name = null;
				SignerId		sid = null;
				
				// Only the first GeneralName of the issuer is used; together with the serial it
				// forms a SignerId that serves as the store lookup key and in the log messages.
				if (is != null) {
					GeneralName[] names = is.getIssuer().getNames();
					BigInteger sernumincert = is.getSerial().getValue();
					
					name = X500Name.getInstance(names[0].getName());	
	        		sid = new SignerId(name, sernumincert);
	        		
	        		int num = 0;
	        		X500Name x500name_iss = null;
	        		// Il primo deve essere il certificato firmatario 
	        		if (k != 0) {
	        			// cerco il certificato nello store dei certificati ausiliari
						try {
							
							// The first matching certificate in cs is used; if there is none, the
							// method stops with CERT_ISSUERSERIAL_NOT_MATCH before any hash is
							// computed.
							coll = cs.getMatches(sid);
							num = coll.size();
							if (num == 0) {
								CTLog.log4("ERRORE ricerca certificato per IssuerSerial del Signing Certificate nello Store - esscertid n. " + k + " : serial number: " + sid.getSerialNumber().intValue() + ", issuer: " + sid.getIssuer());
								return parameters.CERT_ISSUERSERIAL_NOT_MATCH;
							}
							
					        o = coll.iterator().next();	        		
					        		
					        certHolder = (X509CertificateHolder)o;
							// The holder's encoding is turned into an X509Certificate so that it
							// can be hashed below in the same way as cert.
							certificato_da_verificare =  CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
						} catch (NoSuchElementException e) {
							e.printStackTrace();
							return parameters.CERT_ISSUERSERIAL_NOT_MATCH;
						}
	        		}
	        		else {
	        			certificato_da_verificare = cert;
	        			
	        			// controlliamo i valori issuer e sernum dei due
	        			
	        			BigInteger big1 = cert.getSerialNumber();
	        			cert.getIssuerDN();
	        			// For entry 0, the issuer and serial in the attribute must equal cert's
	        			// own values before the hash is checked; the issuers are compared as
	        			// X500Name objects.
	        			JcaX509CertificateHolder	xh =  new JcaX509CertificateHolder(cert);
		        		x500name_iss = xh.getIssuer();
		        		boolean are_equal = x500name_iss.equals(name);
		        		if (are_equal == false) {
			        		CTLog.log4("ERRORE confronto Issuer del Signing Certificate - esscertid n. " + k + " : issuer cert: " + x500name_iss.toString() + ", issuer signing cert: " + sid.getIssuer());
		        			return parameters.CERT_ISSUERSERIAL_NOT_MATCH;			        		
		        		}
		        		int ret = big1.compareTo(sernumincert);
		        		if (ret != 0 ) {
			        		CTLog.log4("ERRORE confronto serial del certificato e IssuerSerial del Signing Certificate - esscertid n. " + k + " : serial cert: " + big1.toString() + " serial signing cert: " + sid.getSerialNumber().toString());
		        			return parameters.CERT_ISSUERSERIAL_NOT_MATCH;			        		
		        		}
	        		} // else
				} // if is
				else {
					// Without an IssuerSerial the entry is hashed against cert whatever k is; the
					// only requirement is that SID carries both an issuer and a serial number.
					certificato_da_verificare = cert;	
					
					// l'IssuerName e il serial number del signer devono essere presenti
	    			X500Name nome = SID.getIssuer();
	        		BigInteger big = SID.getSerialNumber();
	        		
	        		if (nome ==  null || big == null) {
	        			return parameters.CERT_ISSUERSERIAL_NOT_FOUND;
	        		}
				}
				
				// The name or OID string is passed to MessageDigest.getInstance; if no installed
				// provider knows it, the result is SIGNING_CERT_ALG_NOT_VALID.
				String alg_oid = certID.getHashAlgorithm();
				
				MessageDigest md = null;
			
				try {	
					md = MessageDigest.getInstance(alg_oid);
				} 		
				catch (NoSuchAlgorithmException e) {
					return parameters.SIGNING_CERT_ALG_NOT_VALID;	
				}
		    
				// The hash covers the whole DER encoding of the certificate, which is the value an
				// ESSCertID carries.
				imprint = md.digest(certificato_da_verificare.getEncoded());
			
				byte[] b = certID.getCertHash();

				// A mismatch of entry 0, the signer's own, gives 320; a mismatch of a later entry is
				// only logged and the loop continues.
				if (Arrays.areEqual(b, imprint)) {
					trovato = true;
					if (k == 0) CTLog.log5("Eseguito controllo Signing certificate - esscertid n. 0: " + certificato_da_verificare.getSubjectDN());
					else CTLog.log4("Validazione OK Signing Certificate - esscertid n. " + k + " relativa al certificato " + certificato_da_verificare.getSubjectDN());
				}
				else {
		    	   CTLog.log4("Errore Check hash Signing Certificate - esscertid n. " + k + " : " + certificato_da_verificare.getSubjectDN());
		    	   if (k == 0) return parameters.CERTHASH_NOT_MATCH;
				}
				
			} // for k
		} // for j
			

		// Getting here means no entry 0 mismatched; trovato is still false only when the attribute
		// held no ESSCertID entries at all, and that case is also reported as a hash mismatch.
		if (trovato) return 0;
		else return parameters.CERTHASH_NOT_MATCH;
	}	

	///////////////////////////
	private static class CertID
	{
		/**
		 * Exactly one of certID and certIDv2 is non-null, depending on the constructor used, and
		 * each getter branches on certID being null.
		 */
		private ESSCertID    certID;
		private ESSCertIDv2	 certIDv2;
		private boolean		 isv2 = false;
		
		CertID(ESSCertID certID)
		{
			this.certID = certID;
			this.certIDv2 = null;
			isv2 = false;		
		}

		CertID(ESSCertIDv2 certID)
		{
			this.certIDv2 = certID;
			this.certID = null;
			isv2 = true;		
		}
		
		
		public boolean 		isESSCertIDv2() { return isv2;	}

		
		/**
		 * Version 1 entries have no algorithm field and use SHA-1. For version 2, SHA-256 is
		 * returned by name and any other algorithm as its dotted OID string, which MessageDigest
		 * must then resolve.
		 */
		public String getHashAlgorithm()
		{
			if (certID != null) return "SHA-1";
			
			ASN1ObjectIdentifier alg = certIDv2.getHashAlgorithm().getAlgorithm();
			if (NISTObjectIdentifiers.id_sha256.equals(alg)) return "SHA-256";
			else {
				String alg2 = certIDv2.getHashAlgorithm().getAlgorithm().getId();
				return alg2;
			}
			
		}

		public byte[] getCertHash()
		{
			if (certID != null) return certID.getCertHash();
			else return certIDv2.getCertHash();
		}

		public IssuerSerial getIssuerSerial()
		{
			if (certID != null) return certID.getIssuerSerial();
			else return certIDv2.getIssuerSerial();
		}
		
	}
	
	/////// CADES v2 ///////

	public static AttributeTable addSigningCertificatev2(X509Certificate signingCert, AttributeTable signedAttr) throws Exception {
		// Starts from signedAttr's entries, or from an empty Hashtable when it is null. The table
		// is keyed by OID, so put replaces any existing signing-certificate-v2 attribute, and a
		// new AttributeTable is returned.
		Hashtable 	signedAttrs = null; 
		
		if (signedAttr != null) signedAttrs = signedAttr.toHashtable();
		else signedAttrs = new Hashtable();
	
		
	        MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
	    
	        // The single ESSCertIDv2 holds this digest of the certificate's DER encoding, the
	        // identifier made from digestAlgorithmOID, and an IssuerSerial built from the issuer
	        // name and serial number.
	        byte[] dgst = md.digest(signingCert.getEncoded());
	        
	        AlgorithmIdentifier algoID = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithmOID));
	    	// The issuer is parsed again from the principal's DER encoding into an ASN.1 sequence
	    	// so that it can become the one directory-name GeneralName of the IssuerSerial.
	    	ASN1Primitive obj = new ASN1InputStream(signingCert.getIssuerX500Principal().getEncoded()).readObject();
	    	X509Name name = new X509Name((ASN1Sequence) obj);
			GeneralName gn = new GeneralName(name);
			GeneralNames gns = new GeneralNames(gn);
			
			ASN1Integer sn = new ASN1Integer(signingCert.getSerialNumber());
			IssuerSerial  is = new IssuerSerial(gns, sn);
		
			ESSCertIDv2[] esscert = new ESSCertIDv2[1];
	    	esscert[0] = new ESSCertIDv2(algoID, dgst, is);
	    	SigningCertificateV2 signingCertV2 = new SigningCertificateV2(esscert);
	        signedAttrs.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, 
	                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, 
	                        new DERSet(signingCertV2)));

	    return new AttributeTable(signedAttrs);
		
	}


	/**
	 * Returns the code stored in isv2 by the constructor.
	 */
	public int getSignatureFormat() throws Exception {
			
		return isv2;
		
	}
	
}
