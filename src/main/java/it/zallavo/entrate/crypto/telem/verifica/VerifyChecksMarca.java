/*
 * Holds the result flags for verifying a timestamp token and adds a document-correspondence check
 * to the inherited Checks state. Nonzero flags add their value to the error sums. Warnings come
 * only from passed flags paired with specific codes.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class VerifyChecksMarca extends Checks {
	
	private int DOCUMENT_CORRISPONDENCE = 0; 
	private int DOCUMENT_CORRISPONDENCE_CODE = parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE;
	
	/**
	 * Counts KEY_USAGE and CERTIFICATE_POLICY but not EXKEYUSAGE or AKI, so it does not contain
	 * all of erroriFormatoCertificato.
	 */
	public int checksWithErrors() {
		int sum = 	SIGNATURE_INTEGRITY + 
				SIGNER_TRUST +
				KEY_USAGE + // keyUsage TST
				DOCUMENT_CORRISPONDENCE + 
				SHA_256 +
				CERTIFICATE_POLICY +
				CRL +
				ISSUING_CERT_CHECK +
				CERTIFICATE_VALIDITY;
				
		return sum;
	}
	
	public int checksWithWarnings() {
		int sum = 0;
	 
		// A passed CAdES flag warns only for the IS_PKCS7 code, and a passed digest flag only for
		// DIGEST_ALGORITHM_NOT_EXPECTED.
		if (CADESCHECK == 0 && CADESCHECK_CODE == parameters.IS_PKCS7)
			sum++;
		if (SHA_256 == 0 && SHA_256_CODE == parameters.DIGEST_ALGORITHM_NOT_EXPECTED)
			sum++;
		
		return 	sum;
	}
	
	/**
	 * Returns only the certificate-format count, without the envelope errors summed by
	 * erroriFormatoBusta.
	 */
	public int erroriFormato(){
		return erroriFormatoCertificato();
	}
	
	public int erroriFormatoCertificato() { //tuttti questi sono errori nel formato del certificato
		return EXKEYUSAGE +
			CERTIFICATE_POLICY +
			AKI +
			KEY_USAGE;
	}

	
	public int erroriFormatoBusta() {

		return (ISSUING_CERT_CHECK +
			SHA_256 +
			DOCUMENT_CORRISPONDENCE +
			OTHER_FORMAT_ERRORS);
	}
	
	public void reset () {
		super.reset();
		DOCUMENT_CORRISPONDENCE = 0;
		DOCUMENT_CORRISPONDENCE_CODE = parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE;
	}
	
	public int getDocumentCorrespondenceCheck() {
		return DOCUMENT_CORRISPONDENCE;
	}
	
	public int getDocumentCorrespondenceCodeCheck() { return DOCUMENT_CORRISPONDENCE_CODE; }
	
	public void setDocumentCorrespondenceCheck(int status) {
		DOCUMENT_CORRISPONDENCE = status;
	}
	
	public void setDocumentCorrespondenceCodeCheck(int status) {
		DOCUMENT_CORRISPONDENCE_CODE = status;
	}
}
