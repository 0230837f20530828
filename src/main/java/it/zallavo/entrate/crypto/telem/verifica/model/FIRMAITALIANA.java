/*
 * Sorts a signer certificate into one of three layouts by its notBefore date. Per layout, it reads
 * the signer's identifier and name from the subject DN and checks the notice text of the first
 * certificate policy. It also turns check codes already stored on a RisultatiVerifica into warning
 * and error messages. The constructor must run first, since it sets cert and formato, which the
 * other methods read. The message methods append text to v[0] and the matching code to v[1], which
 * keeps the two vectors index-aligned.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTConfig;
import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Checks;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.UserNotice;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cms.SignerInformation;

public class FIRMAITALIANA {

	/**
	 * Layout codes kept in formato; the constructor picks one from the certificate's start date.
	 */
	private static final int FORMATOVECCHIO=0;
	private static final int FORMATONUOVO=1;
	private static final int FORMATOEIDAS=2;
	int formato=FORMATONUOVO;

	X509Certificate  cert=null;

	/**
	 * Compares notBefore with two fixed cutoffs: a start before the first gives FORMATOVECCHIO, a
	 * start before the second gives FORMATONUOVO, and anything else gives FORMATOEIDAS.
	 */
	public FIRMAITALIANA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception {
		Calendar cl=Calendar.getInstance();
		// Calendar months are zero-based, and only year, month and day are set, so the cutoff
		// keeps the current time of day from getInstance.
		cl.set(2006, 8, 3);
		Calendar cleidas=Calendar.getInstance();
		cleidas.set(2016, 6, 1);
		cert=_certificato;
		Date inizio=_certificato.getNotBefore();
		// A certificate starting exactly at the cutoff instant is not "after", so it falls through
		// to the next branch.
		if (cl.getTime().after(inizio)) {
			formato=FORMATOVECCHIO;

		} else if (cleidas.getTime().after(inizio)) {
			formato=FORMATONUOVO;
		}
		else {
			formato=FORMATOEIDAS;
		}


	}

	/**
	 * Old-layout CNs hold slash-separated fields. This returns the text between the first and
	 * second slash, or "" when the CN has fewer than three slashes; for example, CN "A/B/C/D"
	 * gives "B".
	 */
	protected String CFVecchioFormato() {
		String codf="";
		String DN=cert.getSubjectDN().toString();

		int sep=0;

		String CF = CertificateParse.getPartFromDN(DN, "cn");


		sep=CF.indexOf('/');

		if (sep>=0) {
			CF=CF.substring(sep+1);
			sep=CF.indexOf('/');
			if (sep>=0) {
				CF=CF.substring(sep+1);
				sep=CF.indexOf('/');
				if (sep>=0) {
					CF=CF.substring(0,sep);
					codf=CF;
				}
			}
		}

		return codf;
	}

	/**
	 * For the newer layouts the identifier comes from the argument: a case-insensitive "IT:"
	 * prefix is stripped, and in FORMATOEIDAS only a "TINIT-" prefix is also accepted. Any other
	 * value yields "", and null yields null. The old layout ignores the argument and parses the
	 * CN.
	 */
	public String leggiIDSigner(String serialnumber) {
		Date validita =new Date();
		String codf="";
		int sep=0;
		validita.setTime(cert.getNotBefore().getTime());
		switch (formato) {
		case FORMATONUOVO:
		case FORMATOEIDAS:
			if (serialnumber!=null) {
				sep=serialnumber.toUpperCase().indexOf("IT:");
				// The prefix test ignores case, but substring cuts the original string, so
				// "it:AB12" returns "AB12" with its own case.
				if (sep==0) codf=serialnumber.substring(sep+3);
				else {
					if (formato==FORMATOEIDAS) {
						sep=serialnumber.toUpperCase().indexOf("TINIT-");
						if (sep==0) codf=serialnumber.substring(sep+6);
					}

				}
			}
			else codf=null;
			break;
		case FORMATOVECCHIO:
			codf=CFVecchioFormato();
			break;
		}
		return codf;
	}

	/**
	 * Only the first policy OID is used to look up a notice under the fixed qualifier OID. A found
	 * notice is stored as the UserNotice on risultati and compared, trimmed and ignoring case,
	 * with the expected text. No policy extension or no notice leaves the result true.
	 */
	public boolean certificatePolicyCheck(Risultati risultati) throws Exception {
		boolean flag = true;
		VerifyChecks vc=(VerifyChecks)(((RisultatiVerifica)risultati).getVerifyChecks());

		String[] exts = CertificateParse.getCertificatePolicyInformation(cert);
		if (exts != null) {
			// The policy checks are marked passed as soon as policy information exists, whatever
			// the notice turns out to hold.
			vc.setCertificatePolicyCheck(0);
			vc.setCertificatePolicyCodeCheck(0);
			String OidSPID = "1.3.76.16.5";
			int i = 0;
			vc.setCertificatePolicyCheck(0);
			vc.setCertificatePolicyCodeCheck(0);
			String oid[] = { exts[i]};
			String notice = CertificateParse
					.getCertificatePolicySPIDNotice(cert, oid, OidSPID);
			if (notice != null) {
				UserNotice un=new UserNotice();
				if (exts.length>0) un.setOidPolicyQualifierUN(exts[i]);
				un.setUserNoticeText(notice);
				((RisultatiVerifica)risultati).setUserNotice(un);
				String noticetrim=notice.trim();
				String notices="Certificate issued through Sistema Pubblico di Identit\u00c3\u00a0 Digitale (SPID) digital identity, not usable to require other SPID digital identity".trim();
				if (noticetrim.equalsIgnoreCase(notices))
				{
					vc.setUserNoticeCheck(0);
					vc.setUserNoticeCodeCheck(0);
				}
				else
				{
					CTLog.log4("avviso AGID trovato: "+noticetrim);
					CTLog.log4("avviso AGID  atteso: Certificate issued through Sistema Pubblico di Identit\u00c3\u00a0 Digitale (SPID) digital identity, not usable to require other SPID digital identity");
					// Result 1 is what getCertificateFormatErrors turns into the "Usernotice non
					// appropriato" error.
					vc.setUserNoticeCheck(1);
					vc.setUserNoticeCodeCheck(1);
					flag = false;
				}
			}


		}
		return flag;
	}

	public String getCertificatePolicy() throws Exception {
		String[] oid = { "" };
		String CPSuri = CertificateParse.getCertificatePolicyCPURI(cert, oid);
		return CPSuri;
	}


	/**
	 * Adds nothing for this certificate type and hands back the same arrays.
	 */
	public Vector[] getErrors(Risultati risultati, Vector[] v) throws Exception {
		return v;
	}
	
	public Vector[] getFormatErrors(Risultati risultati, Vector[] v) throws Exception {
		return v;
	}
	
	
	/**
	 * Reads three stored checks in turn: signing time, CAdES format and digest algorithm. Each
	 * section resets warn and code, so a message from one section is never appended again by the
	 * next.
	 */
	public Vector[] getFormatWarnings(Risultati risultati, Vector[] v) throws Exception {
		String warn = "";
		int code = 0;
		Checks vc = risultati.getVerifyChecks();

		code = ((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCheck();
		switch (code) {
		// A message appears only when the signing-time check result is 0 and its code says the
		// time was found or missing; the code stored beside it is that result, 0.
		case 0 :
			int codice =((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCodeCheck();
			if(codice==parameters.ERR_SIGNINGTIME_FOUND)
				warn = "Trovato il SigningTime quando non dovrebbe essere presente: "+risultati.getSigningTime();
			if (((VerifyChecks) risultati.getVerifyChecks()).getSigningTimeCodeCheck() == parameters.ERR_SIGNINGTIME_NOT_FOUND)
				warn = "SigningTime non presente quando dovrebbe essere presente ";
			break;
		default :
		}
		if (!warn.equals("")) {
			CTLog.log2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		
		warn = "";
		code = 0;

		vc = risultati.getVerifyChecks();
		int tipoverifica = ((RisultatiVerifica)risultati).getTipoVerifica();
		

		warn = "";
		code = vc.getIsCadesCodeCheck();
		switch (code) {
		case parameters.CADES_EXPECTED_PKCS7:

			// For the PKCS7-expected code, a warning is written only when tipoverifica is 1 and
			// the document is a PDF.
			if (tipoverifica == 1) {
				boolean is_pdf=((RisultatiVerifica)risultati).getIsPdf();
				if (is_pdf) {
					warn = "Formato di firma dichiarato PKCS7, trovato CADES";
				}
				code = parameters.CADES_EXPECTED_PKCS7;
			}
			break;
		case parameters.IS_CADES_V1 :
			// The CAdES V1 and PKCS7 codes give a warning only when the CAdES check is 0, and a
			// different code is stored with the message.
			if (risultati.getVerifyChecks().getIsCadesCheck() == 0) {
				warn = "Formato di firma CADES V1, atteso CADES V2";
				code = parameters.CADESV1_EXPECTED_CADES;
			}
			break;
		case parameters.IS_PKCS7 :
			if (risultati.getVerifyChecks().getIsCadesCheck() == 0) {
				warn = "Formato di firma PKCS7, atteso CADES V2";
				code = parameters.PKCS7_EXPECTED_CADES;
			}
			break;
		default :
		}

		if (!warn.equals("")) {
			CTLog.log2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		warn = "";
		code = 0;
		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();

		switch (code) {
		case 1 :

			// Digest code 1 with check 0 gives a warning stored under code 1.
			if (risultati.getVerifyChecks().getDigestAlgorithmOidCheck() == 0)
				warn = "algoritmo non atteso";
			break;
		default :

		}

		if (!warn.equals("")) {
			CTLog.log2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}

		return v;
	}


	public Vector[] getCertificateFormatWarnings(Risultati risultati, Vector[] v) throws Exception {
		return v;

	}

	/**
	 * Turns the user-notice result left by certificatePolicyCheck into an error. Result 1 appends
	 * the message with code 1, while 0 and the unknown codes only log.
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati, Vector[] v) throws Exception {

		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica)risultati).getVerifyChecks();
		int code = 0;

		if (!(risultati.getVerifyChecks() instanceof VerifyChecks)) {
			return v;
		}

		String err = "";

		UserNotice un = ((RisultatiVerifica)risultati).getUserNotice();
		if (un != null) {
			CTLog.log4("Usernotice: " + un.getUserNoticeText());
		}
		code = vc.getUserNoticeCheck();
		err = "";
		switch (code) {
		case 0 :
			CTLog.log5("Usernotice presente e corretto");
			break;
		case 1 :
			err = "Usernotice non appropriato";
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_USER_NOTICE:
			CTLog.log2("Usernotice non valutato");
			break;
		default :
			CTLog.log2("*Usernotice non valutato*");
		}
		if (!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			CTLog.log2("------" + err);
		}
		return v;

	}

	/**
	 * Adjusts only non-XAdES signatures under tipoverifica 0. Dates before the CTConfig cutoff
	 * clear the CAdES check to 0. Later dates with a CAdES V1 signature set check 1 and code
	 * IS_CADES_V1, which getFormatWarnings then reads. With a signer present and an early date,
	 * the encryption and digest checks are cleared too.
	 */
	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {

		// Other result types are rejected because the checks are cast to VerifyChecks and
		// RisultatiVerifica fields are read.
		if (!(risultati instanceof RisultatiVerifica)) {
			throw new Exception("la verifica del formato nella classe richiede il tipo risultativerifica");
		}


		VerifyChecks vc = (VerifyChecks)(((RisultatiVerifica)risultati).getVerifyChecks());

		int res = risultati.getSignatureFormat();
		if (res != parameters.IS_XADES) {
			int tipoverifica = ((RisultatiVerifica)risultati).getTipoVerifica();

			if (tipoverifica == 0) {
				if (dataverifica.before(CTConfig.primoluglio2011.getTime())) {
					vc.setIsCadesCheck(0);
					vc.setIsCadesCodeCheck(0);
				}
				if (dataverifica.after(CTConfig.trentagiugno2011.getTime()) && res == parameters.IS_CADES_V1) {
					vc.setIsCadesCheck(1);
					vc.setIsCadesCodeCheck(parameters.IS_CADES_V1);
				}

				CTLog.log5("Eseguito controllo formato firma");
				SignerInformation signer = ((RisultatiVerifica)risultati).getSignerInformation();

				// Without signer information the method returns before the final log line.
				if (signer == null)
					return;


				if (dataverifica.before(CTConfig.primoluglio2011.getTime())) {
					vc.setEncryptionAlgCheck(0);
					vc.setEncryptionAlgCodeCheck(0);

					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);

				}
			}
		}
		CTLog.log6("=========Fine verifica formato di firma sulla base delle regole della normativa ante EIDAS nella classe FIRMAITALIANA");

	}

	/**
	 * Returns {given name, surname}, with the string "NULL" for any part not found. Certificates
	 * before the cutoff take the first two slash-separated CN fields, so "A/B/C" gives "A" and
	 * "B". Later certificates read the givenname and surname DN attributes.
	 */
	public String[] leggiNome() {
		Date validita =new Date();

		String DN=cert.getSubjectDN().toString();
		String CN = CertificateParse.getPartFromDN(DN, "cn");
		int sep=0;
		validita.setTime(cert.getNotBefore().getTime());
		Calendar cl=Calendar.getInstance();
		cl.set(2006, 8, 3);
		Date inizio=cert.getNotBefore();

		String[] NOME = new String[2];

		if (cl.getTime().after(inizio)) {
			sep=CN.indexOf('/');
			if (sep>=0) {
				NOME[0]=CN.substring(0,sep);
				CN=CN.substring(sep+1);
				sep=CN.indexOf('/');
				if (sep>=0) {
					NOME[1]=CN.substring(0,sep);
				}
				else NOME[1]="NULL";
			} else {
				NOME[0]="NULL";
				NOME[1]="NULL";
			}		
		} else {
			NOME[0]=CertificateParse.getPartFromDN(DN, "givenname");
			if (NOME[0] == null) NOME[0] = "NULL";
			NOME[1]=CertificateParse.getPartFromDN(DN, "surname");
			if (NOME[1] == null) NOME[1] = "NULL";
		}

		return NOME;
	}
}
