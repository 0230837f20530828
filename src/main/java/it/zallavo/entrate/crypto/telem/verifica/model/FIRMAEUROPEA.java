/*
 * Verifies a signature against European certificate rules on top of FIRMABASE, and for
 * certificates whose country is "it" also runs a FIRMAITALIANA built from the same certificate,
 * calling it after this class's own steps. Check and verificaFormato record each outcome as a
 * check/code pair in the VerifyChecks held by the results object. The get...Errors and
 * get...Warnings methods later read those pairs back and append messages and codes to the two
 * parallel vectors returned by the superclass: messages in v[0], numeric codes in v[1]. The
 * verification methods must run before the reporting ones, or the reports reflect whatever the
 * results object already held.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CADESUtils;
import it.zallavo.entrate.crypto.telem.verifica.CAdESLevelB;
import it.zallavo.entrate.crypto.telem.verifica.CTMsgUtil;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Checks;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.SignatureForm;
import it.zallavo.entrate.crypto.telem.verifica.UserNotice;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

public class FIRMAEUROPEA extends FIRMABASE {
	/**
	 * Expected signature format; it stays FORMATOEIDAS unless the certificate constructor narrows
	 * it for an Italian certificate.
	 */
	private SignatureForm formato = SignatureForm.FORMATOEIDAS;
	/**
	 * Italian delegate; it is non-null only when the certificate constructor ran with country
	 * "it", and every "it" branch below calls it.
	 */
	private FIRMAITALIANA italiana = null;

	public FIRMAEUROPEA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception{
		super(_certificato,_cartella,_check_crl);
		if(country.equalsIgnoreCase("it")) {
			italiana = new FIRMAITALIANA(_certificato,_cartella,_check_crl);
			// Calendar.getInstance starts at the current moment and set(y,m,d) changes only the
			// date fields, so both cutoffs carry the current time of day; months passed to set are
			// zero-based.
			Calendar cl = Calendar.getInstance();
			cl.set(2006,8,3);
			//cambiamento formato eidas a regime
			Calendar cleidas = Calendar.getInstance();
			cleidas.set(2016,6,1);

				cert = _certificato;
				Date inizio = _certificato.getNotBefore();
				// The earlier cutoff is tested first: notBefore before it gives FORMATOVECCHIO,
				// notBefore between the two gives FORMATONUOVO, and anything later keeps the
				// default FORMATOEIDAS.
				if(cl.getTime().after(inizio)) 
					formato=SignatureForm.FORMATOVECCHIO; 	
				else if(cleidas.getTime().after(inizio))
					formato=SignatureForm.FORMATONUOVO;

			
			CTLog.log6("=========Eseguito il controllo del tipo di formato da aspettarsi rispetto alla data di verifica (vecchio, nuovo, eidas)");
		}
	}

	public FIRMAEUROPEA(String _cartella,Boolean _check_crl) throws Exception{
		super(_cartella,_check_crl);
	}

	/**
	 * Returns the subject's serialnumber DN attribute with a leading "IT:" or "TINIT-" removed, or
	 * null when getPartFromDN finds no such attribute.
	 */
	public String leggiIDSigner(){
		String serialnumber = "";
		String codf = "";
		int sep = 0;
		String DN = cert.getSubjectDN().toString();
		serialnumber = CertificateParse.getPartFromDN(DN,"serialnumber");
		if (serialnumber != null) {
			// The prefix must sit at index 0 and is matched case-insensitively, but the substring
			// is cut from the original text, so "tinit-AB12" yields "AB12".
			sep = serialnumber.toUpperCase().indexOf("IT:");
			if (sep == 0) {
				codf = serialnumber.substring(sep + 3);
			}
			else {
				sep = serialnumber.toUpperCase().indexOf("TINIT-");
				if (sep == 0) {
					codf = serialnumber.substring(sep + 6);
				}
			}
			// If removing the prefix leaves nothing (serialnumber exactly "IT:"), the unstripped
			// value is returned instead of an empty string.
			if (codf != null && !(codf.equals(""))) {
				serialnumber = codf;
			}
		}

		if(serialnumber == null) {
			CTLog.log3("Identificativo utente non individuato");
		}
		CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe FIRMAEUROPEA");
		return serialnumber;
	}

	/**
	 * Reads the certificate's QC statement OIDs, mirrors each recognised one into a flag on the
	 * results, and reports whether compliance, QCP or QCP+ is present; the outcome is also written
	 * into VerifyChecks.
	 */
	public boolean QCCheck(RisultatiVerifica risultati) throws Exception{
		Collection coll = CertificateParse.getQcStatementIds(cert);
		VerifyChecks vc =(VerifyChecks) risultati.getVerifyChecks();
		int size = coll.size();
		// With no statements the method returns false at once, leaving every QC flag and the QC
		// check pair as they were.
		if(size==0) 
			return false;
		boolean QcCompliance = false;
		boolean QCP = false;
		boolean QCPPLUS = false;
		boolean QCTESIGN = false;
			
		if (coll !=null) {
			Iterator<String> i = coll.iterator(); 
			while (i.hasNext()) { 
				String oid = i.next(); 
				// Each OID is compared against fixed values; unmatched OIDs are ignored, and a
				// repeated OID simply sets the same flag again.
				if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId())){
					risultati.setQcCompliance(true);
					QcCompliance = true;
		
				} else if (oid.equals("0.4.0.1456.1.2")) {
					risultati.setQcp(true);
					QCP = true;
				} else if (oid.equals("0.4.0.1456.1.1")) {
					risultati.setQcPlus(true);
					QCPPLUS = true;
				} else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId())) {
					// For the retention statement the limit is read separately and stored as
					// decimal text, e.g. 20 becomes "20".
					int ret = CertificateParse.getQcStatementRetentionLimit(cert);
					risultati.setQcRetentionPeriod(new Integer(ret).toString());
				
				} else if (oid.equals("0.4.0.1862.1.6.1")) {
						risultati.setQctEsign(true);
						QCTESIGN=true;
				} else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId())) {
						// The SSCD flag is only ever set to true here; unlike the four flags
						// below, it is not reset when the statement is absent.
						risultati.setQcsscd(true);
					
				}
			}
		}
		// Flags not seen in the loop are explicitly cleared, so results from an earlier
		// certificate do not persist.
		if (!QcCompliance) risultati.setQcCompliance(false);
		if (!QCP) risultati.setQcp(false);
		if (!QCPPLUS) risultati.setQcPlus(false);
		if (!QCTESIGN) risultati.setQctEsign(false);
		// QctEsign and SSCD do not count towards passing; any one of compliance, QCP or QCP+ is
		// enough.
		boolean ok = QcCompliance || QCP || QCPPLUS;
	
		if (ok) {
			vc.setQCCheck(0);
			vc.setQCCodeCheck(0);
		} else if (country.equalsIgnoreCase("it")) {
			if (QcCompliance) {
				vc.setQCCheck(0);
				vc.setQCCodeCheck(0);
			} else {
				vc.setQCCheck(1);
				vc.setQCCodeCheck(parameters.MISSING_QCCOMPLIANCE);
			} 	
		}
		
		CTLog.log6("=========Eseguito il controllo sui QCS nella classe FIRMAEUROPEA");
		return ok;
	}
		
	/**
	 * Returns the RSA modulus size in bits, e.g. 2048 for a 2048-bit key, and 0 for any non-RSA
	 * public key.
	 */
	public int getPKlen() {
		int keylen = 0;
		if(cert.getPublicKey() instanceof RSAPublicKey) {
			RSAPublicKey rsaPk = (RSAPublicKey) cert.getPublicKey();
		
			rsaPk.getModulus();
			keylen = rsaPk.getModulus().bitLength();
		}
		return keylen;
	}

	/**
	 * Runs the base certificate checks, then the QC statement check, the signer-identifier check
	 * and the user-notice lookup, recording each in the results; the boolean from QCCheck is not
	 * used because its outcome is already stored.
	 */
	public void Check(Risultati risultati) throws Exception {
		super.Check(risultati);
		/*------------------------------------------
		VERIFICA SUL FORMATO DEL CERTIFICATO 
		----------------------------------------*/

		VerifyChecks vc =(VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
		//Verifica la presenza dei QCstatements
		QCCheck((RisultatiVerifica)risultati);

		//Verifica la presenza dell'identificativo univoco
		String tmp = leggiIDSigner();
		// A non-empty identifier passes and is stored as the signer id; a null or empty one fails
		// with USER_ID_NOT_FOUND only for Italian certificates and passes otherwise.
		if (tmp != null) {
			if (tmp.length() < 1) {
					if (country.equalsIgnoreCase("it")) {
						vc.setIDCheck(1);
						vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
					} else {
						vc.setIDCheck(0);
						vc.setIDCodeCheck(0);
					}
			} else {
				vc.setIDCheck(0); 
				vc.setIDCodeCheck(0);
				((RisultatiVerifica)risultati).setSignerId(tmp);
			}
		} else {
			if (country.equalsIgnoreCase("it")) {
				vc.setIDCheck(1);
				vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
			} else {
				vc.setIDCheck(0); 
				vc.setIDCodeCheck(0);
			}
		}
	
		// One-element array used as an out parameter: getCertificatePolicyUserNotice fills oid[0]
		// with the policy qualifier OID alongside the returned notice text.
		String[] oid = new String[1];
		String notice = CertificateParse.getCertificatePolicyUserNotice(cert, oid);
		if(notice!=null) {
			UserNotice un = new UserNotice();
			un.setOidPolicyQualifierUN(oid[0]);
			un.setUserNoticeText(notice);
			((RisultatiVerifica)risultati).setUserNotice(un);
		}

		CTLog.log6("=========Eseguita la verifica della presenza dello usernotice nella classe FIRMAEUROPEA");



		CTLog.log6("=========Fine verifica formato del certificato nella calsse FIRMAEUROPEA");

	}

	/**
	 * Extends the base error vectors by translating the stored check/code pairs for signing time,
	 * envelope format, signing certificate, digest algorithm and encryption algorithm into
	 * messages, then lets the Italian delegate append to the same vectors.
	 */
	public Vector[] getFormatErrors(Risultati risultati) throws Exception{
		Vector[] v =super.getFormatErrors(risultati);
		
		Checks vc =risultati.getVerifyChecks();
		int code = 0;
		String err="";
	
		//STAMP stampingdate

		switch(code= ((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCheck()) {
			case 0:
			switch(code= ((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCodeCheck()) {
				case 0:
				{
					break;
				}
			
				case parameters.UNKNOWN:
				{
					break; 
				}
			
				case parameters.ERR_SIGNINGTIME_NOT_FOUND:
				{
					
					break; 
					
				}
				default:
				{ 
					break; 
				}
			}
			break;
			case 1:
			switch(code= ((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCodeCheck())   {
				case parameters.ERR_SIGNINGTIME_FOUND:
				{
						code=parameters.ERR_SIGNINGTIME_FOUND;
						err = CTMsgUtil.getMessage(code);
					break; 
				}
			
				case parameters.ERR_SIGNINGTIME_NOT_FOUND:
				{
					
						code=parameters.ERR_SIGNINGTIME_NOT_FOUND;
						err = CTMsgUtil.getMessage(code);
					break; 
				}
				default:
				{ 
					break; 
				}
			}
			break;
			case parameters.UNKNOWN:
			CTLog.log2(CTMsgUtil.getMessage(code));
			break;
			case parameters.UNKNOWN_SIGNINGTIME:
			CTLog.log2(CTMsgUtil.getMessage(code));
			break;
			default: 
			CTLog.log2("Errore SigningTime non gestito: "+code);
			break;
		}
		// Shared pattern after each section: a non-empty message is added to v[0] and its code to
		// v[1] at the same position, then err is cleared so the next section starts empty.
		if(!err.equals("")) { 
			CTLog.log2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err="";
		}
			
	
		//ISCADES		
		
		switch(code = vc.getIsCadesCodeCheck()) {
			case 0: {
				
				// This local shadows the formato field; it holds the detected format that
				// verificaFormato stored, used here only for the log text.
				int formato = risultati.getSignatureFormat();
				String formatos = "";
				switch (formato) {
					case parameters.UNKNOWN_SIGNATURE_FORMAT:
					formatos = "non valutato";
					break;
					case FIRMABASE.XADES:
					formatos = "XADES";
					break;
					case FIRMABASE.CADESV2:
					formatos = "CADES V2";
					break;
					case FIRMABASE.CADESV1:
					formatos = "CADES V1";
					break;
					case FIRMABASE.CMS:
					formatos = "PKCS7";
					break;
					case parameters.NOT_XADES:
					formatos = "XMLDSIG";
					break;
					default:
					formatos = "*non valutato*";
					break;
				}
				CTLog.log4("Formato firma " + formatos);

				break; 
			}
			case parameters.UNKNOWN: {
				CTLog.log5(CTMsgUtil.getMessage(code));
				break; 
			}
			case parameters.UNKNOWN_SIGNATURE_FORMAT: {
				CTLog.log5(CTMsgUtil.getMessage(code));
				break; 
			}

			// For several codes an error is raised only when the IsCades flag is positive; with
			// flag 0 the code is merely logged.
			case parameters.CADES_EXPECTED_PKCS7: {
				if(vc.getIsCadesCheck()>0) {
					err = CTMsgUtil.getMessage(code);
					break;
				} else {
					CTLog.log4("Formato CADES");
					break;
				}
				
			}
			// A CADES V1 result is reported under CADESV1_EXPECTED_CADES, not under the format
			// value that was stored as the code.
			case FIRMABASE.CADESV1: {
				if(vc.getIsCadesCheck()>0) {
					err = "Formato Cades V1, atteso CADES V2";
					code = parameters.CADESV1_EXPECTED_CADES;
					break;
				} else {
					CTLog.log4("Formato CADES V1");
					break;
				}
			
			}
			// verificaFormato stores CMS with flag 1 for any format other than CADES V1 or V2, so
			// this case reports PKCS7_EXPECTED_CADES.
			case FIRMABASE.CMS: {
				if(vc.getIsCadesCheck()>0) {
					code = parameters.PKCS7_EXPECTED_CADES;
					err = CTMsgUtil.getMessage(code);
					break;	
				} else {
					CTLog.log4("Formato PKCS7");
					break;
				}
			
			}
			case parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED: {
				if(vc.getIsCadesCheck()>0) {
					err = CTMsgUtil.getMessage(code);
					break;
				} else {
					CTLog.log4("Formato XMLDSIG");
					break;
				}
			}
			case parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND: {	
				if(vc.getIsCadesCheck()>0) {
					err = CTMsgUtil.getMessage(code);
					break; 
				} else {
					CTLog.log4("Formato XMLDSIG");
					break;
				}
			}
			case parameters.NO_ESSCERTID_TIME_STAMP: {
				if(vc.getIsCadesCheck()>0) 
					err = "La marca non presenta la struttura esscertid"; 
				break; 
			}
			// This code becomes an error regardless of the IsCades flag.
			case parameters.NON_CONFORME_IT: { 
				err = CTMsgUtil.getMessage(code);
				break;
			}
			default:
			CTLog.log2("Errore formato della busta non gestito: "+code);
			break;
		}
		if(!err.equals("")) { 
			CTLog.log2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err="";
		}
		
			
		//SigningCertificate
		switch(code = vc.getSigningCertCodeCheck()) {
			case 0:
			CTLog.log5("Signing Certificate corretto");
			break;
			case 1:
			err = "Errore valutazione del Signing Certificate "; 
			break;
			case parameters.UNKNOWN:
			CTLog.log5(CTMsgUtil.getMessage(code));
			break;
			case parameters.CERT_ISSUERSERIAL_NOT_MATCH:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.CERT_NOT_FOUND:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.CERTHASH_NOT_MATCH:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.SIGNING_CERT_TYPE_NOT_VALID:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.SIGNING_CERT_ALG_NOT_VALID:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.UNKNOWN_SIGNING_CERTIFICATE:
			if(vc.getSigningCertCheck()==0) {
				CTLog.log5(CTMsgUtil.getMessage(code));
				break;
			} else {
				CTLog.log5(CTMsgUtil.getMessage(code));
				break;
			}
			case parameters.DIGEST_ALGORITHM_INVALID: {
				err =  CTMsgUtil.getMessage(code);
				break; 
			}
			case parameters.DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID: {
				err = CTMsgUtil.getMessage(code);
				break; 
			}
			case parameters.SIGNING_CERT_NOT_VALID: {
				err = CTMsgUtil.getMessage(code);
				break;
			
			}
			case parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED: {
				err = CTMsgUtil.getMessage(code);
				break;
			}
			// The TROVATO codes are successes; they are logged only when the signing certificate
			// flag is 0 and never added to the vectors.
			case parameters.TROVATO_KEYINFOFIRMATO: {
				if(vc.getSigningCertCheck()==0) {
					CTLog.log4("KeyInfo corretto");
				}
				break; 
			}
			case parameters.TROVATO_SIGNINGCERTIFICATEFIRMATO: {
				if(vc.getSigningCertCheck()==0) {
					CTLog.log4("Signing Certificate corretto");
				}
				break; 
			}
			case parameters.ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE:
			err = CTMsgUtil.getMessage(code);
			break;
			case parameters.CERT_ISSUERSERIAL_NOT_FOUND:
			err = CTMsgUtil.getMessage(code);
			break;
			default:
			CTLog.log2("Errore valutazione Signing Certificate: "+code);
			break;
		}
		if(!err.equals("")) { 
			CTLog.log2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err="";
		}				
			
		//Digest Algorithm
		switch(code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck()) {
			case 0:
			CTLog.log5("algoritmo digest corretto");
			break;
			case 1:
				err = CTMsgUtil.getMessage(parameters.DIGEST_ALGORITHM_NOT_EXPECTED)+": "+((RisultatiVerifica)risultati).getDigestAlgorithm(); 
				code = parameters.DIGEST_ALGORITHM_NOT_EXPECTED;
			break; 
			case parameters.UNKNOWN: {
				CTLog.log5("Algoritmo di digest non valutato");
				break; 
			}
			case parameters.DIGEST_ALGORITHM_INVALID: {	
				err = CTMsgUtil.getMessage(code);
				break; 
			}
			case parameters.UNKNOWN_DIGEST_ALGORITHM: {
				CTLog.log5("Algoritmo di digest non valutato");
			break;
			}
			default:
			CTLog.log2("Errore valutazione algoritmo di digest: "+code);
			break;
		}
		if(!err.equals("")) { 
			CTLog.log2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		err="";
		}

		//Encryption Algorithm
		switch(code = ((VerifyChecks)vc).getEncryptionAlgCodeCheck()) {
			case 0:
			CTLog.log5("Algoritmo di encryption corretto");
			break;
			case 1:
			err = CTMsgUtil.getMessage(parameters.ENCRYPTION_ALGORITHM_NOT_EXPECTED); 	
			code = parameters.ENCRYPTION_ALGORITHM_NOT_EXPECTED;
			break;
			case parameters.UNKNOWN:
			CTLog.log5("Algoritmo di encryption non valutato");
			break;
			case parameters.UNKNOWN_ENCRYPTION_ALGORITHM:
			CTLog.log5("Algoritmo di encryption non valutato");
			break;
			default:
			CTLog.log2("Codice ritorno controllo algoritmo di encryption non gestito*");
			break;
		}
		if(!err.equals("")) { 
			CTLog.log2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err="";
		}

		// The Italian delegate appends directly into v, so its errors follow this class's in both
		// vectors.
		if(country.equalsIgnoreCase("it")) {
			italiana.getFormatErrors(risultati, v);
		}

		return v;
	}
		
	/**
	 * Adds at most one QC statement error, chosen by the QC detail code, to the base certificate
	 * errors.
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati)throws Exception{
		Vector[] v = super.getCertificateFormatErrors(risultati);
		String err ="";
		VerifyChecks vc =(VerifyChecks) ((RisultatiVerifica)risultati).getVerifyChecks();
		int code = 0;
		if(!(risultati.getVerifyChecks() instanceof VerifyChecks))
			return v;
	
		//QCcompliance	
		
		code = vc.getQCCodeCheck();
		// Code 0 means the certificate is treated as qualified; each other recognised code maps to
		// a fixed message, and unrecognised ones are only logged.
		switch(code){
			case 0: {
				CTLog.log5("Certificato Qualificato");
				break;
			}
			case parameters.UNKNOWN_QCSTATEMENT: {
				CTLog.log5("QCstatements non valutati");
				break;
			}
			case parameters.QCSTATEMENT_NOT_FOUND: {
				err = "QCStatement non presenti";		
				break;
			}
			case parameters.MISSING_QCRETENTION: {
				err = "QCstatements non conformi: QCRetention non presente";
				break;
			}
			case parameters.MISSING_QCTYPE: {
					err = "QCstatements non conformi: QCType non presente";
				break;
			}
			case parameters.MISSING_QCPDS: {
					err = "QCstatements non conformi: QCPDS non presente";
				break;
			}
			case parameters.MISSING_QCCOMPLIANCE: {
					err = "QCstatements non conformi: QCompliance non presente";
				break;
			}
			case parameters.MISSING_QCTYPEESEAL: {
				err = "QCType non valorizzato con E-SEAL";
			break;
			}
			case parameters.MISSING_QCSSCD:{
					err = "QCstatements non conformi: QCSSCD non presente";
				break;
			}
			default: {	
				CTLog.log2("*QCstatements non valutati*");
				break;
			}
		}
		if(!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			CTLog.log2("------"+err);
		}

		return v;
	}

	public Vector[] getFormatWarnings(Risultati risultati) throws Exception {
		Vector[] v = super.getFormatWarnings(risultati);
		
		
		if(country.equalsIgnoreCase("it")) {
			italiana.getFormatWarnings(risultati, v);
		}
	
		
		return v;
	}
	
	/**
	 * Adds at most one QC statement warning, then lets the Italian delegate extend or replace the
	 * vectors.
	 */
	public Vector[] getCertificateFormatWarnings(Risultati risultati) throws Exception{
		Vector[] v = super.getCertificateFormatWarnings(risultati);
		String warn = "";
		int code = 0;
		VerifyChecks vc =(VerifyChecks) ((RisultatiVerifica)risultati).getVerifyChecks();
		//QC
		code = vc.getQCCheck();
		int codice = vc.getQCCodeCheck();
		// Warnings come only from a passing QC flag paired with one of four detail codes; QCCheck
		// itself stores MISSING_QCCOMPLIANCE with flag 1, which surfaces as an error, not here.
		switch(code){
			case 0: {
				switch(codice) {
					case parameters.MISSING_QCCOMPLIANCE: {
							warn = "QCstatements non conformi: QCompliance non presente";
							break;
					}
					case parameters.MISSING_QCRETENTION: {
						warn = "QCstatements non conformi: QCRetention non presente";
						break;
					}
					case parameters.MISSING_QCSSCD:{
						warn = "QCstatements non conformi: QCSSCD non presente";
						break;
					}
					case parameters.QCSTATEMENT_NOT_FOUND: {
						warn = "QCStatement non presenti";		
						break;
					}
				}
				break;
			}
			case parameters.UNKNOWN_QCSTATEMENT: {
				CTLog.log2("QCstatements non valutati");
				break;
			}
			default: {	
				CTLog.log2("*QCstatements non valutati*");
				break;
			}
		}
		if(!warn.equals("")){
			
			CTLog.log2(warn);
			v[0].add(warn);
			// The detail code, not the flag, goes into v[1], keeping it aligned with the message.
			v[1].add(new Integer(codice));
		}

		if(country.equalsIgnoreCase("it")) {
			// The delegate's return value replaces v, so whatever vectors it returns are what the
			// caller gets.
			v = italiana.getCertificateFormatWarnings(risultati, v);
		}
		return v;
	}

	/**
	 * Detects the signature format, then for verification type 0 checks the signing certificate
	 * attribute, the envelope format and, for CADES V2, the digest and signature algorithms,
	 * storing each outcome for getFormatErrors.
	 */
	public void verificaFormato(Risultati risultati,Date data)throws Exception{
		if(!(risultati instanceof RisultatiVerifica))
			throw new Exception("la verifica del formato nella classe richiede il tipo risultativerifica");
		super.verificaFormato(risultati,data);
		VerifyChecks vc =(VerifyChecks) ((RisultatiVerifica)risultati).getVerifyChecks();
		SignerInformation signer = risultati.getSignerInformation();
		int isCADES = 0;
		Store cs = risultati.getCertstore();
		CADESUtils cu = new CADESUtils(signer);
		// The detected format is stored in the results so getFormatErrors can later name it.
		isCADES = cu.getSignatureFormat();
		risultati.setSignatureFormat(isCADES);
			switch(isCADES){
				case FIRMABASE.CADESV1: {
					CTLog.log3("Formato di firma CADES V1");
					break;
				}
				case FIRMABASE.CADESV2: {
					CTLog.log3("Formato di firma CADES");
					break;
				}
				case FIRMABASE.XADES: {
					CTLog.log3("Formato di firma XADES");
					break;
				}
				case FIRMABASE.CMS: {
					CTLog.log3("Formato di firma PKCS7");
					break;
				}
				default: {
					CTLog.log3("Formato di firma sconosciuto");
					break;
				}
			}
		SignerId id = signer.getSID();
		int tipoverifica = 0;
		if(risultati instanceof RisultatiVerifica) {
			tipoverifica = ((RisultatiVerifica)risultati).getTipoVerifica();
		}
		//Verifica del formato del signing certificate
		if(tipoverifica == 0) { 
		if(isCADES == FIRMABASE.CADESV1 || isCADES == FIRMABASE.CADESV2) {
			vc.setSigningCertCheck(0); 
			vc.setSigningCertCodeCheck(0);
		
			int iret = 0;
			// Pass is preset, then any non-zero return from checkSigningCertificate becomes the
			// failure code, e.g. CERTHASH_NOT_MATCH.
			iret = cu.checkSigningCertificate(cs,cert,id);
			if(iret != 0) {
				vc.setSigningCertCheck(1);
				vc.setSigningCertCodeCheck(iret);
			} else {
				vc.setSigningCertCheck(0); 
				vc.setSigningCertCodeCheck(0);
			}
	
			CTLog.log6("=========Eseguito il controllo sul Signing Certificate nella classe FIRMAEUROPEA");
		}
		}

		int res = risultati.getSignatureFormat();

		// XADES returns here, skipping the format and algorithm checks and also the Italian
		// delegate's verificaFormato.
		if(res == FIRMABASE.XADES)
			return;
		if(tipoverifica == 0) { 
		if(res == FIRMABASE.CADESV2) {
			vc.setIsCadesCodeCheck(0);
			vc.setIsCadesCheck(0);
		} else if(res == FIRMABASE.CADESV1) {
			// CADES V1 keeps flag 0, so getFormatErrors only logs it; everything else besides V2
			// is stored as CMS with flag 1 and becomes an error.
			vc.setIsCadesCodeCheck(FIRMABASE.CADESV1);
			vc.setIsCadesCheck(0);
		} else {
			vc.setIsCadesCodeCheck(FIRMABASE.CMS);
			vc.setIsCadesCheck(1);
		}
			

		CTLog.log6("=========Eseguito il controllo sul formato (cades v1, cades v2 o cms) nella classe FIRMAEUROPEA");

		if(res == FIRMABASE.CADESV2) {
			String oiddigestalg = signer.getDigestAlgOID();
			risultati.setDigestAlgorithmOid(oiddigestalg);
			// Getting the digest by OID from the "BC" provider needs that provider registered;
			// otherwise the JCA throws and verification stops here.
			MessageDigest mdigest = MessageDigest.getInstance(oiddigestalg, "BC");
			String algorithm = mdigest.getAlgorithm();
			risultati.setDigestAlgorithm(algorithm);
	
			boolean good = CAdESLevelB.isGoodDigestAlgorithm(oiddigestalg);
		
			// A rejected OID stores flag and code 1, which getFormatErrors turns into
			// DIGEST_ALGORITHM_NOT_EXPECTED.
			if(good) {
				vc.setDigestAlgorithmOidCheck(0); 
				vc.setDigestAlgorithmOidCodeCheck(0);
			} else {
				vc.setDigestAlgorithmOidCheck(1); 
				vc.setDigestAlgorithmOidCodeCheck(1);
			}

			CTLog.log6("=========Eseguito il controllo sull'algoritmo di encryption nella classe FRIMAEUROPEA");

			// The signature algorithm OID from the signer info is judged the same way, with code 1
			// on rejection.
			String encalg = signer.getEncryptionAlgOID();
			good = CAdESLevelB.isGoodSignatureAlgorithm(encalg);
			if(good) {
				vc.setEncryptionAlgCheck(0); 
				vc.setEncryptionAlgCodeCheck(0);
			} else {
				vc.setEncryptionAlgCheck(1); 
				vc.setEncryptionAlgCodeCheck(1);
			}

			CTLog.log6("=========Eseguito il controllo sull'algoritmo di digest nella classe FRIMAEUROPEA");

		}
		}
		CTLog.log6("=========Fine verifica formato di firma nella classe FIRMAEUROPEA");
		// The Italian delegate runs last, after this class has written its own results.
		if(country.equalsIgnoreCase("it")) {
			italiana.verificaFormato(risultati, data);
		}
	}
}
