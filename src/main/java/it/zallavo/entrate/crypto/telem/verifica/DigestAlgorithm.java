package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Digest algorithms accepted for a CAdES signer (no SHA-1, no MD5).
 */
public enum DigestAlgorithm {
	SHA256("2.16.840.1.101.3.4.2.1"),
	SHA384("2.16.840.1.101.3.4.2.2"),
	SHA512("2.16.840.1.101.3.4.2.3");

	private final String oid;

	DigestAlgorithm(String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}
}
