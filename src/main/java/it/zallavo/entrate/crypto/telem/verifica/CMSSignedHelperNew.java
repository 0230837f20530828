package it.zallavo.entrate.crypto.telem.verifica;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;

/**
 * Nomi JCA degli algoritmi di digest.
 */
public class CMSSignedHelperNew {

	/**
	 * MessageDigest name of a digest OID, such as "SHA-256" for 2.16.840.1.101.3.4.2.1.
	 */
	public String getDigestAlgName(String oid) {
		return MessageDigestUtils.getDigestName(new ASN1ObjectIdentifier(oid));
	}
}
