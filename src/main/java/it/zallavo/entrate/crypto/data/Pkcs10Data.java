/*
 * Holds the settings for building a certificate request: output encoding, RSA key size, signature
 * algorithm, and an optional challenge password and email. Defaults are applied when the object is
 * created, and each setter can override them.
 */
package it.zallavo.entrate.crypto.data;

/**
 * PKCS10Data Parameters used to generate a certificate request.
 */
public class Pkcs10Data {

	public static final String PEM_ENCODING = "PEM";

	public static final String DER_ENCODING = "DER";

	/**
	 * These defaults are instance fields rather than static ones. A new Pkcs10Data therefore
	 * starts as PEM, with a 4096-bit key and SHA256withRSA.
	 */
	private final int DEFAULT_KEYSIZE = 4096;

	private final String DEFAULT_SIGNATURE_ALGO = "SHA256withRSA";

	private String format = PEM_ENCODING;

	private Integer keysize = DEFAULT_KEYSIZE;

	private String signatureAlgorithm = DEFAULT_SIGNATURE_ALGO;

	private String challengePassword;
	
	private String email;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	public Integer getKeysize() {
		return keysize;
	}

	public void setKeysize(Integer keysize) {
		this.keysize = keysize;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getChallengePassword() {
		return challengePassword;
	}

	public void setChallengePassword(String challengePassword) {
		this.challengePassword = challengePassword;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
