/*
 * Lists the accepted signature algorithms as constants that each carry a dotted OID string, which
 * getOid returns so an OID can be matched against the constants.
 */
package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Signature algorithms accepted for a CAdES signer (no SHA-1, no MD5).
 */
public enum SignatureAlgorithm {
	RSA_ENCRYPTION("1.2.840.113549.1.1.1"),
	SHA256_WITH_RSA("1.2.840.113549.1.1.11"),
	SHA384_WITH_RSA("1.2.840.113549.1.1.12"),
	SHA512_WITH_RSA("1.2.840.113549.1.1.13"),
	RSASSA_PSS("1.2.840.113549.1.1.10"),
	ECDSA_WITH_SHA256("1.2.840.10045.4.3.2"),
	ECDSA_WITH_SHA384("1.2.840.10045.4.3.3"),
	ECDSA_WITH_SHA512("1.2.840.10045.4.3.4");

	private final String oid;

	SignatureAlgorithm(String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}
}
