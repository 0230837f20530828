/*
 * Checks a signer certificate and signature format on top of Certificato, storing each outcome as
 * a pass/fail flag and a code in the VerifyChecks held by a RisultatiVerifica. Check copies
 * subject DN fields into the results, then runs KUCheck and readInfo, and verificaFormato adds a
 * signing-time check after the parent's format checks. getFormatErrors and
 * getCertificateFormatErrors then read those flags and codes back and append messages and codes to
 * the pair of vectors the parent method returns. The other list getters return the parent's
 * vectors unchanged.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CTMsgUtil;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Checks;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class FIRMABASE extends Certificato {

	/** Signature formats, as CADESUtils returns them (parameters IS_XADES, IS_CADES, IS_CADES_V1, IS_PKCS7). */
	public static final int XADES = 900;
	public static final int CADESV2 = 901;
	public static final int CADESV1 = 902;
	public static final int CMS = 903;
	
	/**
	 * Both constructors pass the certificate, folder and CRL-check switch straight to Certificato.
	 */
	public FIRMABASE(X509Certificate _certificato, String _cartella,final Boolean _check_crl) throws Exception {
		super(_certificato, _cartella,_check_crl);
	}
	
	public FIRMABASE(String _cartella,final Boolean _check_crl) throws Exception {
		super(_cartella,_check_crl);
	}
	
	public FIRMABASE() {
		super();
	}

	@Override
	public String leggiIDSigner() {
		String cn = "";
		// The signer id is the CN attribute of the subject DN, as CertificateParse extracts it.
		String DN = cert.getSubjectDN().toString();
		cn = CertificateParse.getPartFromDN(DN, "CN");

		return cn;
	}
	
	@Override
	public boolean KUCheck(Risultati risultati) throws Exception {
		boolean flag = true;
		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
		// X509Certificate.getKeyUsage gives null when the certificate has no key usage extension;
		// bit 0 is digitalSignature and bit 1 is nonRepudiation.
		boolean[] flags = cert.getKeyUsage();
		if (flags == null) {
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
			flag = false;
			CTLog.log3("keyusage non valido: null");
		} else if (flags[0] == false && flags[1] == false) {
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
			CTLog.log5("keyusage non valido: bit 0 " + flags[0] + ", bit 1 " + flags[1]);
			flag = false;
		}
		else {
			// For "it" only nonRepudiation alone passes, so bits (false, true) set check 0, while
			// (true, true) or (true, false) record KEY_USAGE_NOT_VALID but leave the returned flag
			// true.
			if (country.equalsIgnoreCase("it")) {
				if (flags[1] == true && flags[0] == false) {
					CTLog.log5("keyusage valido: bit 0 " + flags[0] + ", bit 1 " + flags[1]);
					((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(0);
					((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(0);
				} else {
					CTLog.log3("keyusage non valido: bit 0 " + flags[0] + ", bit 1 " + flags[1]);
					((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
					((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
				}
			} else {
				// For any other country, having at least one of the two bits set is enough to
				// pass.
				CTLog.log3("keyusage valido: bit 0 " + flags[0] + ", bit 1 " + flags[1]);
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(0);
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(0);
			}
		}
		CTLog.log6("=========Eseguito controllo del keyusage nella classe FIRMABASE");
		// The result is false only for a missing extension or both bits clear; callers needing the
		// country rule must read the KeyUsageCheck value instead.
		return flag;
	}

	@Override
	public void Check(Risultati risultati) throws Exception {
		
		VerifyChecks vc = (VerifyChecks)risultati.getVerifyChecks();
		String DN = cert.getSubjectDN().toString();
		// Each DN part is looked up by attribute name through CertificateParse.
		String GN = CertificateParse.getPartFromDN(DN, "GivenName");
		String SN = CertificateParse.getPartFromDN(DN, "SurName");
		// When GivenName, SurName or CN is absent, no setter is called, so any value already in
		// the results stays.
		if (GN != null) /* per evitare null pointer*/
			((RisultatiVerifica)risultati).setGivenName(GN);
		if (SN != null) /* per evitare null pointer*/
			((RisultatiVerifica)risultati).setSurname(SN);
		String CN = CertificateParse.getPartFromDN(DN, "cn");
		if (CN != null) /* per evitare null pointer*/
			((RisultatiVerifica)risultati).setCN(CN);
		// Unlike the other fields, the title is stored even when the lookup returns null.
		String title = CertificateParse.getPartFromDN(DN, "t");
		((RisultatiVerifica)risultati).setTitle(title);
		String data = CertificateParse.getSubjectDirectoryDateOfBirth(cert);
		if (data != null) /* per evitare null pointer*/
			((RisultatiVerifica)risultati).setSubjectDirectoryDateOfBirth(data);
		String desc = "";
		desc = CertificateParse.getPartFromDN(DN, "description");

		// If the description attribute is not found by name, it is looked up again by its X.520
		// object identifier, and any value found is stored as the EORI code.
		if (desc == null)
		desc = CertificateParse.getPartFromDN(DN, "2.5.4.13");

		if (desc != null) {
		((RisultatiVerifica)risultati).setEori(desc);
		CTLog.log6("=========Eseguita lettura codice EORI");
		}
		 

		// The boolean from KUCheck is not used here; its outcome is kept only in VerifyChecks.
		KUCheck(risultati);
		readInfo(risultati, cert);

		CTLog.log6("=========Fine verifica formato del certificato nella classe FIRMABASE");
	}

	@Override
	public Vector[] getFormatWarnings(Risultati risultati) throws Exception {
		Vector[] v = super.getFormatWarnings(risultati);

		return v;
	}

	@Override
	public Vector[] getCertificateFormatWarnings(Risultati risultati) throws Exception {
		Vector[] v = super.getCertificateFormatWarnings(risultati);

		return v;
	}

	@Override
	public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		String err = "";
		
		// v[0] holds messages and v[1] holds the matching Integer codes, so every add below goes
		// to both vectors at the same position.
		Vector[] v = super.getFormatErrors(risultati);
		Checks vc = risultati.getVerifyChecks();
		int ok = ((VerifyChecks) vc).getTimeStampInCadesCheck();
		int code = ((VerifyChecks) vc).getTimeStampInCadesCodeCheck();
		// A check value of 0 means the timestamp outcome is acceptable, so these codes are only
		// logged and never added to the error lists.
		if (ok == 0)
		{
			switch(code)
			{
				case parameters.UNKNOWN_TIMESTAMP : CTLog.log5(CTMsgUtil.getMessage(code));
					
					break;
				case parameters.TIMESTAMP_NOT_FOUND : CTLog.log4("marca temporale non attesa/opzionale e non trovata");
					
					break;
				case parameters.TIMESTAMP_FOUND : CTLog.log4("marca temporale attesa e trovata");
				
					break;
				case parameters.TIMESTAMP_IGNORED : CTLog.log4("marca temporale ignorata");
				
					break;
				case parameters.OPTIONAL_TIMESTAMP_FOUND : CTLog.log4("marca temporale opzionale e trovata");
				
					break;
				default : CTLog.log2("Errore valutazione presenza marca temporale: " + code);
			}
		}	
		else
		{
			// On a failed check only TIMESTAMP_NOT_EXPECTED and TIMESTAMP_EXPECTED set a message;
			// UNKNOWN_TIMESTAMP and unlisted codes are only logged.
			switch(code)
			{
				case parameters.UNKNOWN_TIMESTAMP : CTLog.log5(CTMsgUtil.getMessage(code));
					
				    break;
				case parameters.TIMESTAMP_NOT_EXPECTED : err = CTMsgUtil.getMessage(code);
				  
					break;
				case parameters.TIMESTAMP_EXPECTED : err = CTMsgUtil.getMessage(code);
				
					break;
				default  : CTLog.log2("Errore valutazione presenza marca temporale: " + code);
			}
		}
		// err stays empty unless one of the two failure codes matched, so nothing is added
		// otherwise.
		if (!err.equals("")) {
			CTLog.log2("------" + err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}

		// code is reused for the other-format flag, where 1 means failure; its message and
		// separate code come from VerifyChecks.
		code = vc.getOtherFormatCheck();
		if (code == 1)
		{
			int cod2 = vc.getOtherFormatCodeCheck();
			err = vc.getOtherFormatMessageCheck();
			CTLog.log2("------" + err);
			v[0].add(err);
			v[1].add(new Integer(cod2));
			err = "";
			CTLog.log6("=========Eseguito il controllo su altri errori di formato rilevati nella classe FIRMABASE");
		}

		return v;
	}

	@Override
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getCertificateFormatErrors(risultati);
		String err = "";
		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
		int code = 0;

		if (!(risultati.getVerifyChecks() instanceof VerifyChecks)) {
			return (v);
		}
		// The id code is read from VerifyChecks and sorted into logged outcomes and one error
		// case.
		code = vc.getIDCodeCheck();
		switch (code) {
		case 0:
			CTLog.log5("Identificativo utente: " + ((RisultatiVerifica) risultati).getSignerId());
			break;
		// Code 1 and USER_ID_NOT_FOUND share the USER_ID_NOT_FOUND message, but v[1] gets the code
		// as read, so 1 is stored as 1.
		case 1:
		case parameters.USER_ID_NOT_FOUND:
			err = CTMsgUtil.getMessage(parameters.USER_ID_NOT_FOUND);
			break;
		// An unknown outcome or unknown user identity is logged at level 2 but not added as an
		// error.
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_USER_IDENTITY:
			CTLog.log2(CTMsgUtil.getMessage(code));
			break;
		// Any other code is treated as not evaluated and only logged.
		default:
			CTLog.log3("*Identificativo utente non valutato*");
			break;
		}
		if (!err.equals("")) {
			CTLog.log3("------" + err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}

		return v;
	}

	@Override
	public Vector[] getErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getErrors(risultati);

		return v;
	}

	@Override
	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
		// The parent's format checks run first; this method then sets only the signing-time flag
		// and code.
		super.verificaFormato(risultati, dataverifica);

		int SigningTimeMustBePresent = ((RisultatiVerifica) risultati).getSigningTimeMustBePresent();
		((RisultatiVerifica) risultati).getSigningTime();
		boolean foundsigningtime = ((RisultatiVerifica) risultati).getTrovatoSigningTime();
		// The value selects a rule: 0 means signing time must be absent, 1 means it is required,
		// and 2 means it is optional.
		switch (SigningTimeMustBePresent) {
		// For rule 0, a signing time found in a PDF still passes with check 0 but keeps
		// ERR_SIGNINGTIME_FOUND as its code, while in other formats it fails with check 1.
		case 0:
			if (foundsigningtime == true) {
				if (((RisultatiVerifica) risultati).getIsPdf() == true) {
					((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(0);
					((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_FOUND);
				}

				else {
					((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(1);
					((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_FOUND);
				}
			} else {
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(0);
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(0);
			}
			break;
		// For rule 1, a missing signing time fails with ERR_SIGNINGTIME_NOT_FOUND.
		case 1:
			if (foundsigningtime == true) {
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(0);
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(0);
			} else {
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(1);
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_NOT_FOUND);
			}
			break;
		// For rule 2, both branches set check 0 and code 0, so the result is the same whether or
		// not a signing time was found.
		case 2:
			if (foundsigningtime == true) {
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(0);
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(0);
			} else {
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCheck(0);
				((VerifyChecks)(risultati.getVerifyChecks())).setSigningTimeCodeCheck(0);
			}
			break;
		// Any other rule value leaves the signing-time fields as they were before this method.
		default:
			break;
		}
		CTLog.log6("=========Eseguito il controllo sulla presenza del SigningTime nella classe FIRMABASE");

		CTLog.log6("=========Fine verifica formato di firma nella classe FIRMABASE");
	}

	/**
	 * Returns two "NULL" strings whatever the certificate holds.
	 */
	public String[] leggiNome() {
		String[] arr = new String[2];
		arr[0] = "NULL";
		arr[1] = "NULL";

		return arr;
	}

	/**
	 * The date is not used; the check goes to the one-argument overload.
	 */
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
		verificaIntegrita(risultati);
	}
}
