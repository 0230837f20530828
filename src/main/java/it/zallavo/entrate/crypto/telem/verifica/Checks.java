/*
 * Holds one pass/fail flag and one reason code per check as mutable protected ints, written
 * through the setters while a signature or time-stamp is verified and read back through the
 * getters and count methods. Subclasses define the error totals and the certificate and envelope
 * format error counts, while warningsFormatoCertificato is shared. reset restores exactly the
 * values of the field initializers, so an instance can be reused; the two lists must be kept in
 * step when a check is added.
 */
package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Base of the check results of a signature (VerifyChecks) and of a time-stamp (VerifyChecksMarca).
 * Each check has a flag, added into the error totals, and a code, which starts at the
 * "not evaluated" UNKNOWN_ value of parameters and is read by the warning counts.
 */
public abstract class Checks {
	/**
	 * A flag of 0 alone cannot tell "passed" from "not run"; the matching code can: 0 after a pass
	 * (as MARCA sets 0/0 for an intact signature), the UNKNOWN_ value before evaluation, and any
	 * other value a reason.
	 */
	protected int SIGNATURE_INTEGRITY = 0;
	protected int SIGNATURE_INTEGRITY_CODE = parameters.UNKNOWN_SIGNATURE_INTEGRITY;
	protected int SIGNER_TRUST = 0;
	protected int SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;
	protected int CERTIFICATE_VALIDITY = 0;
	protected int CERTIFICATE_VALIDITY_CODE = parameters.UNKNOWN_CERTIFICATE_EXPIRATION;
	protected int CRL = 0;
	protected int CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;
	protected int KEY_USAGE = 0;
	protected int KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;
	protected int AKI = 0;
	protected int AKI_CODE = parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER;
	protected int EXKEYUSAGE = 0;
	protected int EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;
	protected int CERTIFICATE_POLICY = 0;
	protected int CERTIFICATE_POLICY_CODE = parameters.UNKNOWN_CERTIFICATEPOLICY;
	protected int ISSUING_CERT_CHECK = 0;
	protected int ISSUING_CERT_CHECK_CODE = parameters.UNKNOWN_SIGNING_CERTIFICATE;
	protected int CADESCHECK = 0;
	protected int CADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;
	protected int SHA_256 = 0;
	protected int SHA_256_CODE = parameters.UNKNOWN_DIGEST_ALGORITHM;
	protected int OTHER_FORMAT_ERRORS = 0;
	protected int OTHER_FORMAT_ERRORS_CODE = parameters.UNKNOWN_OTHERFORMATERROR;
	/**
	 * Starts as an empty string, not null, and reset restores that.
	 */
	protected String OTHER_FORMAT_MESSAGE = "";

	public abstract int checksWithErrors();

	public abstract int checksWithWarnings();

	public abstract int erroriFormatoCertificato();

	public abstract int erroriFormatoBusta();

	/**
	 * Every flag back to 0, every code back to its initial value, no message.
	 */
	public void reset() {
		SIGNATURE_INTEGRITY = 0;
		SIGNATURE_INTEGRITY_CODE = parameters.UNKNOWN_SIGNATURE_INTEGRITY;
		SIGNER_TRUST = 0;
		SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;
		CERTIFICATE_VALIDITY = 0;
		CERTIFICATE_VALIDITY_CODE = parameters.UNKNOWN_CERTIFICATE_EXPIRATION;
		CRL = 0;
		CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;
		KEY_USAGE = 0;
		KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;
		AKI = 0;
		AKI_CODE = parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER;
		EXKEYUSAGE = 0;
		EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;
		CERTIFICATE_POLICY = 0;
		CERTIFICATE_POLICY_CODE = parameters.UNKNOWN_CERTIFICATEPOLICY;
		ISSUING_CERT_CHECK = 0;
		ISSUING_CERT_CHECK_CODE = parameters.UNKNOWN_SIGNING_CERTIFICATE;
		CADESCHECK = 0;
		CADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;
		SHA_256 = 0;
		SHA_256_CODE = parameters.UNKNOWN_DIGEST_ALGORITHM;
		OTHER_FORMAT_ERRORS = 0;
		OTHER_FORMAT_ERRORS_CODE = parameters.UNKNOWN_OTHERFORMATERROR;
		OTHER_FORMAT_MESSAGE = "";
	}

	/**
	 * A certificate warning: flag still 0 and a code that is neither 0 nor the initial one.
	 */
	public int warningsFormatoCertificato() {
		// Counts only the four extension checks, so at most 4. Example: KEY_USAGE 0 with a reason
		// code counts 1; code 0 (passed) or the UNKNOWN_ value (not run) counts 0; a flag of 1 is
		// an error, left to the subclass totals.
		int count = 0;
		if (KEY_USAGE == 0 && KEY_USAGE_CODE != 0 && KEY_USAGE_CODE != parameters.UNKNOWN_KEY_USAGE)
			count += 1;
		if (AKI == 0 && AKI_CODE != 0 && AKI_CODE != parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER)
			count += 1;
		if (EXKEYUSAGE == 0 && EXKEYUSAGE_CODE != 0 && EXKEYUSAGE_CODE != parameters.UNKNOWN_EXTENDED_KEYUSAGE)
			count += 1;
		if (CERTIFICATE_POLICY == 0 && CERTIFICATE_POLICY_CODE != 0 && CERTIFICATE_POLICY_CODE != parameters.UNKNOWN_CERTIFICATEPOLICY)
			count += 1;
		return count;
	}

	public int getSignatureIntegrityCheck() { return SIGNATURE_INTEGRITY; }
	public int getSignatureIntegrityCodeCheck() { return SIGNATURE_INTEGRITY_CODE; }
	public int getSignerTrustCodeCheck() { return SIGNER_TRUST_CODE; }
	public int getCertificateValidityCodeCheck() { return CERTIFICATE_VALIDITY_CODE; }
	public int getCRLCodeCheck() { return CRL_CODE; }
	public int getKeyUsageCodeCheck() { return KEY_USAGE_CODE; }
	public int getAuthorityKeyIdentifierCodeCheck() { return AKI_CODE; }
	public int getExtendedKeyUsageCodeCheck() { return EXKEYUSAGE_CODE; }
	public int getCertificatePolicyCodeCheck() { return CERTIFICATE_POLICY_CODE; }
	public int getSigningCertCheck() { return ISSUING_CERT_CHECK; }
	public int getSigningCertCodeCheck() { return ISSUING_CERT_CHECK_CODE; }
	public int getIsCadesCheck() { return CADESCHECK; }
	public int getIsCadesCodeCheck() { return CADESCHECK_CODE; }
	public int getDigestAlgorithmOidCheck() { return SHA_256; }
	public int getDigestAlgorithmOidCodeCheck() { return SHA_256_CODE; }
	public int getOtherFormatCheck() { return OTHER_FORMAT_ERRORS; }
	public int getOtherFormatCodeCheck() { return OTHER_FORMAT_ERRORS_CODE; }
	public String getOtherFormatMessageCheck() { return OTHER_FORMAT_MESSAGE; }

	/**
	 * Plain assignments with no checking; setting a reason code while leaving the flag at 0 makes
	 * that check a warning in warningsFormatoCertificato.
	 */
	public void setSignatureIntegrityCheck(int value) { SIGNATURE_INTEGRITY = value; }
	public void setSignatureIntegrityCodeCheck(int value) { SIGNATURE_INTEGRITY_CODE = value; }
	public void setSignerTrustCheck(int value) { SIGNER_TRUST = value; }
	public void setSignerTrustCodeCheck(int value) { SIGNER_TRUST_CODE = value; }
	public void setCertificateValidityCheck(int value) { CERTIFICATE_VALIDITY = value; }
	public void setCertificateValidityCodeCheck(int value) { CERTIFICATE_VALIDITY_CODE = value; }
	public void setCRLCheck(int value) { CRL = value; }
	public void setCRLCodeCheck(int value) { CRL_CODE = value; }
	public void setKeyUsageCheck(int value) { KEY_USAGE = value; }
	public void setKeyUsageCodeCheck(int value) { KEY_USAGE_CODE = value; }
	public void setAuthorityKeyIdentifierCheck(int value) { AKI = value; }
	public void setAuthorityKeyIdentifierCodeCheck(int value) { AKI_CODE = value; }
	public void setExtendedKeyUsageCheck(int value) { EXKEYUSAGE = value; }
	public void setExtendedKeyUsageCodeCheck(int value) { EXKEYUSAGE_CODE = value; }
	public void setCertificatePolicyCheck(int value) { CERTIFICATE_POLICY = value; }
	public void setCertificatePolicyCodeCheck(int value) { CERTIFICATE_POLICY_CODE = value; }
	public void setSigningCertCheck(int value) { ISSUING_CERT_CHECK = value; }
	public void setSigningCertCodeCheck(int value) { ISSUING_CERT_CHECK_CODE = value; }
	public void setIsCadesCheck(int value) { CADESCHECK = value; }
	public void setIsCadesCodeCheck(int value) { CADESCHECK_CODE = value; }
	public void setDigestAlgorithmOidCheck(int value) { SHA_256 = value; }
	public void setDigestAlgorithmOidCodeCheck(int value) { SHA_256_CODE = value; }
	public void setOtherFormatCheck(int value) { OTHER_FORMAT_ERRORS = value; }
	public void setOtherFormatCodeCheck(int value) { OTHER_FORMAT_ERRORS_CODE = value; }
	public void setOtherFormatMessageCheck(String value) { OTHER_FORMAT_MESSAGE = value; }
}
