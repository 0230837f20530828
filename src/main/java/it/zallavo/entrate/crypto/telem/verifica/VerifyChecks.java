/*
 * Holds the per-check result flags and detail codes for a signature verification. It adds
 * identity, QC statement, user notice, encryption algorithm, signing time, key length and
 * timestamp results to the inherited Checks state. Setters record each flag and code; the counting
 * methods then read them back, summing flags as errors and counting flag/code pairs as warnings. A
 * flag of 0 adds nothing to an error total, and any other value is added as it stands. The warning
 * total is the envelope count plus the certificate count.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class VerifyChecks extends Checks {
	/**
	 * CF is the identity result. getIDCheck, getCFCheck, setIDCheck, setCFCheck and
	 * setSerialNumberCheck all read or write it, and CF_CODE is shared the same way by the ID, CF
	 * and serial-number code accessors.
	 */
	private int CF = 0;
	private int CF_CODE = parameters.UNKNOWN_USER_IDENTITY;
	private int NOME = 0;
	private int QC = 0;
	private int QC_CODE = parameters.UNKNOWN_QCSTATEMENT;
	private int CMS_DATA = 0;
	private int USER_NOTICE = 0;
	private int USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
	private int FINGERPRINT = 0;
	/**
	 * Starts at 0, while the other code fields start at an UNKNOWN constant.
	 */
	private int FINGERPRINT_CODE = 0;

	private int ENCRYPTIONALG = 0;
	private int ENCRYPTIONALG_CODE = parameters.UNKNOWN_ENCRYPTION_ALGORITHM;

	private int SIGNINGTIME = 0;
	private int SIGNINGTIME_CODE = parameters.UNKNOWN_SIGNINGTIME;

	private int KEYLEN = 0;
	private int KEYLEN_CODE = parameters.UNKNOWN_KEYLEN;

	private int TIMESTAMP_IN_CADEST = 0;
	private int TIMESTAMP_IN_CADEST_CODE = parameters.UNKNOWN_TIMESTAMP;

	/**
	 * Clears the inherited state through super.reset() first. It then puts the identity, QC,
	 * CMS-data, user-notice and fingerprint fields back to their initial values.
	 */
	public void reset () {
		super.reset();
		CF = 0;
		CF_CODE = parameters.UNKNOWN_USER_IDENTITY;
		NOME = 0;
		QC = 0;
		QC_CODE = parameters.UNKNOWN_QCSTATEMENT;
		CMS_DATA = 0;
		USER_NOTICE = 0;
		USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
		FINGERPRINT = 0;
		FINGERPRINT_CODE = 0;
	}


	@Override
	public int checksWithErrors() {
		// Equals SIGNATURE_INTEGRITY + SIGNER_TRUST + CERTIFICATE_VALIDITY + CRL plus every term
		// of erroriFormatoCertificato and erroriFormatoBusta. It leaves out the extra 1 that
		// erroriFormatoBusta adds for the integrity code, and it does not count NOME, CMS_DATA,
		// FINGERPRINT or KEYLEN.
		return SIGNATURE_INTEGRITY +
				SIGNER_TRUST +
				CERTIFICATE_VALIDITY +
				CRL +
				CF +
				QC +
				KEY_USAGE +
				AKI +
				EXKEYUSAGE +
				USER_NOTICE +
				CERTIFICATE_POLICY +
				ISSUING_CERT_CHECK +
				CADESCHECK +
				ENCRYPTIONALG +
				SHA_256 +
				TIMESTAMP_IN_CADEST +
				SIGNINGTIME +
				OTHER_FORMAT_ERRORS;
	}

	public int erroriFormatoCertificato(){

		return CF +
				QC +
				KEY_USAGE +
				AKI +
				EXKEYUSAGE +
				USER_NOTICE +
				CERTIFICATE_POLICY;
	}

	public int erroriFormatoBusta(){

		int sum = ISSUING_CERT_CHECK +
				CADESCHECK +
				ENCRYPTIONALG +
				SHA_256 +
				TIMESTAMP_IN_CADEST +
				OTHER_FORMAT_ERRORS +
				SIGNINGTIME;

		// integrity code 403 is counted as an envelope format error
		if (this.SIGNATURE_INTEGRITY_CODE == parameters.SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES) {
			// Added from the code alone without reading the SIGNATURE_INTEGRITY flag, so it counts
			// even when that flag is 0.
			sum += 1;
		}

		return sum;
	}


	@Override
	public int warningsFormatoCertificato() {
		// Each extra warning needs a passed flag (0) together with a code that is neither 0 nor
		// that field's UNKNOWN default. For example, QC 0 with QC_CODE still UNKNOWN_QCSTATEMENT
		// adds nothing.
		int count = super.warningsFormatoCertificato();

		if (CF == 0 && CF_CODE != 0 && CF_CODE != parameters.UNKNOWN_USER_IDENTITY)
			count += 1;
		if (QC == 0 && QC_CODE != 0 && QC_CODE != parameters.UNKNOWN_QCSTATEMENT)
			count += 1;
		if (USER_NOTICE == 0 && USER_NOTICE_CODE != 0 && USER_NOTICE_CODE != parameters.UNKNOWN_USER_NOTICE)
			count += 1;
		if (KEYLEN == 0 && KEYLEN_CODE != 0 && KEYLEN_CODE != parameters.UNKNOWN_KEYLEN)
			count += 1;

		return count;
	}

	public int warningsFormatoBusta(){
		int sum = 0;

		if (SHA_256 == 0 && SHA_256_CODE == parameters.DIGEST_ALGORITHM_NOT_EXPECTED)
			sum++;
		if (CADESCHECK == 0) {
			// The three cases fall through to one increment, so any of them adds exactly 1; the
			// empty default leaves the sum unchanged.
			switch(CADESCHECK_CODE) {
			case parameters.CADES_EXPECTED_PKCS7:
			case parameters.IS_CADES_V1:
			case parameters.IS_PKCS7:
				sum++;
			default:
			}
		}
		if (SIGNINGTIME == 0) {
			// Both signing-time codes reach the same increment, so a passed signing-time flag with
			// either code counts one warning.
			switch(SIGNINGTIME_CODE) {
			case parameters.ERR_SIGNINGTIME_FOUND:

			case parameters.ERR_SIGNINGTIME_NOT_FOUND:	
				sum++;
			default:

			}
		}

		// A passed integrity flag paired with a positive code counts as one envelope warning.
		if (SIGNATURE_INTEGRITY == 0 && SIGNATURE_INTEGRITY_CODE > 0)
			sum += 1;
		return sum;
	}

	@Override
	public int checksWithWarnings() {
		int sum = 0;

		sum += warningsFormatoBusta();
		sum += warningsFormatoCertificato();

		return sum;		
	}

	public int getSigningTimeCheck() {
		return SIGNINGTIME;
	}

	public void setSigningTimeCheck(int signingtime) {
		this.SIGNINGTIME = signingtime;
	}

	public int getKeyLenCheck() {
		return KEYLEN;
	}

	public void setKeyLenCheck(int keylen) {
		this.KEYLEN = keylen;
	}

	public int getKeyLenCodeCheck() {
		return this.KEYLEN_CODE;
	}

	public void setKeyLenCodeCheck(int keylen) {
		this.KEYLEN_CODE = keylen;
	}

	public int getSigningTimeCodeCheck() {
		return SIGNINGTIME_CODE;
	}

	public void setSigningTimeCodeCheck(int signingtime_code) {
		this.SIGNINGTIME_CODE = signingtime_code;
	}

	@Deprecated
	public int getCFCheck() {
		return CF;
	}
	public int getIDCheck() {
		return CF;
	}

	public int getIDCodeCheck() { return CF_CODE; }
	public int getSerialNumberCodeCheck() { return CF_CODE; }

	@Deprecated
	public int getCFCodeCheck() { return CF_CODE; }

	public int getNomeCheck() {
		return NOME;
	}

	public int getQCCheck() { return QC; }
	public int getQCCodeCheck() { return QC_CODE; }
	public int getDataInsideCMSCheck() { return CMS_DATA; }
	public int getUserNoticeCheck() { return USER_NOTICE; }
	public int getUserNoticeCodeCheck() { return USER_NOTICE_CODE; }
	public int getEncryptionAlgCheck() {return ENCRYPTIONALG;}
	public int getEncryptionAlgCodeCheck() {return ENCRYPTIONALG_CODE;}
	public int getFingerprintCheck() {return FINGERPRINT;}
	public int getFingerprintCodeCheck() {return FINGERPRINT_CODE;}
	public int getTimeStampInCadesCheck() { return TIMESTAMP_IN_CADEST; }
	public int getTimeStampInCadesCodeCheck() { return TIMESTAMP_IN_CADEST_CODE; }

	public void setEncryptionAlgCheck(int value) { ENCRYPTIONALG = value;}
	public void setEncryptionAlgCodeCheck(int value) {ENCRYPTIONALG_CODE = value;}

	@Deprecated
	public void setCFCheck(int value) { CF = value; }
	
	@Deprecated
	public void setCFCodeCheck(int value) { CF_CODE = value; }
	
	public void setIDCheck(int value) { CF = value; }
	public void setIDCodeCheck(int value) { CF_CODE = value; }
	public void setSerialNumberCodeCheck(int value) { CF_CODE = value; }
	public void setSerialNumberCheck(int value) { CF = value; }
	public void setQCCheck(int value) { QC = value; }
	public void setQCCodeCheck(int value) { QC_CODE = value; }
	public void setUserNoticeCheck(int value) { USER_NOTICE = value; }
	public void setUserNoticeCodeCheck(int value) { USER_NOTICE_CODE = value; }
	public void setDataInsideCMSCheck(int value) { CMS_DATA = value; }
	public void setFingerprintCheck(int value) { FINGERPRINT = value; }
	public void setFingerprintCodeCheck(int value) { FINGERPRINT_CODE = value; }

	public void setTimeStampInCadesCheck(int value) { TIMESTAMP_IN_CADEST = value; }
	public void setTimeStampInCadesCodeCheck(int value) { TIMESTAMP_IN_CADEST_CODE = value; }

	/**
	 * Sets SIGNATURE_INTEGRITY, SIGNER_TRUST, CERTIFICATE_VALIDITY, CRL and KEY_USAGE to -1; all
	 * other flags and codes keep their values.
	 */
	public void setNULL() {
		SIGNATURE_INTEGRITY = -1;
		SIGNER_TRUST = -1;
		CERTIFICATE_VALIDITY = -1;
		CRL = -1;
		KEY_USAGE = -1;
	}
}
