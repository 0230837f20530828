/*
 * Validates a TLS client certificate whose CN carries an identifier followed by a "-est" suffix.
 * Check runs the inherited EKU, key usage and readInfo steps, then extracts the identifier and
 * records its flag and code in VerifyChecks, storing it as the signer id when present.
 * getCertificateFormatErrors appends an identifier message after the parent's EKU errors. The
 * dated integrity check ignores the date and delegates to the single-argument version.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CTMsgUtil;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CLIENTOTELLO extends BASESSLCLIENT {
	
	/** Creates a new instance of CLIENTOTELLO */
	public CLIENTOTELLO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato,_cartella,_check_crl);
	}

	
	//Legge l'identificativo dal certificato
	public String leggiIDSigner(){
		int sep=0;
		String codf=null;
		String DN = cert.getSubjectDN().toString();
		String CF = CertificateParse.getPartFromDN(DN,"cn");
		// The suffix is found without regard to case, then cut from the original CN. For
		// "ABC123-Est9" the index is 6 and the result is "ABC123". A CN with no suffix, or with
		// the suffix at index 0, yields "".
		sep = CF.toLowerCase().indexOf("-est");
		if (sep>0) {
			codf = CF.substring(0,sep);
		}
		if (codf!=null && !codf.equals("")) {
			return codf;
		} else {
			return "";
		}
	}

	
  	public void Check(Risultati risultati) throws Exception {
     	boolean flag = true;
      	boolean ret = true;
      	super.Check(risultati);
      	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      	String tmp = leggiIDSigner();
      	if (tmp!=null) {
        	// An empty identifier fails with USER_ID_NOT_FOUND and is not stored as the signer id.
        	if (tmp.length()<1) {
          		vc.setIDCheck(1);
          		vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
          		ret=false;
        	} else {
          		vc.setIDCheck(0);
          		vc.setIDCodeCheck(0);
          		((RisultatiVerifica) risultati).setSignerId(tmp);
       		}
     	} else {
        	((RisultatiVerifica) risultati).setSignerId(tmp);
        	vc.setIDCheck(1);
        	vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
        	ret=false;
      	}
      	CTLog.log6("=========Eseguito il controllo della dell'identificativo utente  nella classe CLIENTOTELLO" );
      	// The combined flag is not returned, so callers read the outcome only from the codes in
      	// VerifyChecks.
      	flag = flag && ret;
     	CTLog.log6("=========Fine verifica formale del certificato nella classe CLIENTOTELLO" );
	}

  
	public Vector[] getErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getErrors(risultati);
    return v;
	}

  
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getCertificateFormatErrors(risultati);
		String err = "";
     	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      	// Only the identifier code is mapped here; any EKU message was already appended by the
      	// parent call above.
      	int code = vc.getIDCodeCheck();
       	err = "";
     	switch (code) {
			case 0: 
				CTLog.log4("Identificativo utente: " + ((RisultatiVerifica)risultati).getSignerId()); 
				break;
			// Unknown codes are logged with their CTMsgUtil message and not counted as errors,
			// while USER_ID_NOT_FOUND and ORGANIZATION_NOT_EXPECTED become entries in both
			// vectors.
			case parameters.UNKNOWN: 
			case parameters.UNKNOWN_USER_IDENTITY: 
				CTLog.log5(CTMsgUtil.getMessage(code)); 
				break;
			case parameters.USER_ID_NOT_FOUND: 
				err = CTMsgUtil.getMessage(code);
				break;
			case parameters.ORGANIZATION_NOT_EXPECTED: 
				err = CTMsgUtil.getMessage(code); 
				break;		
			default: 
				CTLog.log2("*Identificativo utente non valutato*");
      	}	
     	if (!err.equals("")) {
       		CTLog.log2("------" + err);
       		v[0].add(err);
       		v[1].add(new Integer(code));
     	}
		return v;
	}

	
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
      	//La data non viene usata
      	verificaIntegrita(risultati);
  	}

	
	
}
