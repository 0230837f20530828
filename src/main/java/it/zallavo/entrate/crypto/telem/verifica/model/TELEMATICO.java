/*
 * Base for telematic certificates, built on FIRMABASE. The signer identifier is cut from the
 * subject CN, and the key usage must be exactly nonRepudiation. Check runs the identifier check,
 * then the key usage check, then readInfo, writing each outcome into the results' VerifyChecks.
 * leggiNome gives the literal string "NULL" for both name parts instead of reading the
 * certificate.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/*
CLASSE PER TRATTARE I CERTIFICATI TELEMATICI 
 */

public abstract class TELEMATICO extends FIRMABASE
{
	
	public TELEMATICO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception
	{
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * @see it.zallavo.entrate.crypto.telem.verifica.model.FIRMABASE#leggiIDSigner()
	 */
	public String leggiIDSigner()
	{
		int sep = 0;
		String codf = null;
		String DN = cert.getSubjectDN().toString();
		String CF = CertificateParse.getPartFromDN(DN, "cn");
		
		// l'identificativo e' la parte del CN prima dell'ultimo '-'
		sep = CF.lastIndexOf('-');
		// A '-' at index 0 or no '-' at all leaves the result null; for example a CN of ABC123-7
		// gives ABC123, and A-B-C gives A-B.
		if(sep > 0)
		{
			codf =  CF.substring(0, sep);
		}
		
		CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe TELEMATICO");
		return codf;
	}
	/**
	 * @see it.zallavo.entrate.crypto.telem.verifica.model.FIRMABASE#KUCheck(Risultati)
	 */	
	public boolean KUCheck(Risultati risultati) throws Exception
	{
		boolean flag = true;
		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica)risultati).getVerifyChecks();
		// getKeyUsage returns null when the extension is absent; otherwise index 0 is
		// digitalSignature, 1 is nonRepudiation, and 2 to 8 run from keyEncipherment to
		// decipherOnly.
		boolean[] flags = cert.getKeyUsage();
		if(flags ==null){
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL); // keyusage non presente
			flag = false;
		}else if(!flags[1]){ //nonRepudiation
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID); // keyusage non conforme
			flag = false;
		}else{
			// Any usage bit besides nonRepudiation fails the check, so a certificate with both
			// digitalSignature and nonRepudiation is rejected with KEY_USAGE_NOT_VALID.
			boolean otherku = flags[0]|| flags[2] || flags[3] ||flags[4]||flags[5] ||flags[6]||flags[7]||flags[8];
			if(otherku){
				vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
				risultati.getVerifyChecks().setKeyUsageCheck(1);
				flag = false;
			}else{
				// Only this branch clears both key usage fields to 0; the failing branches set the
				// check to 1.
				vc.setKeyUsageCodeCheck(0);
				vc.setKeyUsageCheck(0);
				flag = true;
			}
		}
		
		CTLog.log6("=========Eseguito controllo del keyusage nella classe TELEMATICO");
		return flag;
	}

	public void Check(RisultatiVerifica risultati) throws Exception
	{
		boolean flag = true;
		VerifyChecks vc = (VerifyChecks) risultati.getVerifyChecks();
		String tmp = leggiIDSigner();		
		// The ID check starts at 0. A null or empty identifier leaves the signer id unset and fails
		// the check with code 150.
		vc.setIDCheck(0);
		vc.setIDCodeCheck(0);
		if(tmp != null){
			if(tmp.length()<1){
					flag = false;
			}else{
				risultati.setSignerId(tmp);
			}
		}else{
			flag = false;
		}
		if(!flag){
			vc.setIDCheck(1);
			vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
		}
		CTLog.log5("Identificativo utente impostato");
		// The KUCheck result is not used here, and its outcome reaches callers only through
		// VerifyChecks. The signer id is set on the results before this call only when the
		// identifier is non-empty.
		KUCheck(risultati);
		
		readInfo(risultati,cert);
		
		CTLog.log6("=========Eseguito controllo del keyusage nella classe TELEMATICO");
	}
	/**
	 * @see it.zallavo.entrate.crypto.telem.verifica.model.FIRMABASE#leggiNome()
	 */
	public String[] leggiNome()
	{
		String[] arr = new String[2];
		arr[0] = "NULL";
		arr[1] = "NULL";
		return arr;
	}
	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getCertificateFormatErrors(risultati);
		return v;
	}
	public Vector[] getErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getErrors(risultati);
		return v;
}
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
		
		super.verificaFormato(risultati,dataverifica);
		CTLog.log6("=========Fine verifica formale del certificato di TELEMATICO");
		
	}
	
}
