/*
 * Validates a client certificate like its parent, but relaxes the extended key usage rule so that
 * a smartcard logon entry is accepted as well. The parent's Check calls
 * getExtKUClientAuthentication through dynamic dispatch, so the override here is what runs during
 * Check. Its outcome is stored as a flag and a code in the VerifyChecks held by the results. The
 * inherited getCertificateFormatErrors later turns that code into a message.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BADGEENTRATE extends BASESSLCLIENT {

	private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
	private static final String OID_SMARTCARD_LOGON = "1.3.6.1.4.1.311.20.2.2";

	/** Creates a new instance of BADGEENTRATE */
	public BADGEENTRATE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato,_cartella,_check_crl);
	}

	//Nome non ricavabile dal certificato: restituisce valori segnaposto
	public String[] leggiNome() {
		String[] arr = new String[2];
		arr[0] = "NULL";
		arr[1] = "NULL";
		return arr;
		
	}
	
	 public boolean getExtKUClientAuthentication(Risultati risultati) throws Exception {
		
		//Verifica la presenza dell'estensione EKU ClientAuthentication
		boolean trovato = super.getExtKUClientAuthentication(risultati);
	    if (!trovato) {
      		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      		List<String> list = cert.getExtendedKeyUsage();
      		boolean trovato_client_auth = false;
      		boolean trovato_smartcard_logon = false;
      		if (list != null) {
        		int count = list.size();
		        for (int i = 0; i < count; i++) {
         			if (list.get(i).equals(OID_EKU_CLIENT_AUTH)) {
            			trovato_client_auth = true;
         			} else if (list.get(i).equals(OID_SMARTCARD_LOGON)) {
            			trovato_smartcard_logon = true;
         			}
        		}
      		}
        
	      	// Either entry is enough. Finding one replaces the failure codes the parent preset
	      	// with 0 and turns the result to true. A null or empty list keeps the failure codes.
	      	if (!trovato_smartcard_logon && !trovato_client_auth) {
    	      	vc.setExtendedKeyUsageCheck(1);
        		vc.setExtendedKeyUsageCodeCheck(parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND); 
			} else {
        		vc.setExtendedKeyUsageCheck(0);
        		vc.setExtendedKeyUsageCodeCheck(0);
        		trovato = true;
     	 	}
    	}
	    CTLog.log6("=========Eseguito controllo dell'extended keyusage nella classe BADGEENTATE" );
		return trovato;
	 }
	
	
	
	
  	public void Check(Risultati risultati) throws Exception {
     	// super.Check runs this class's EKU override, then the key usage check, then readInfo.
     	super.Check(risultati);
     	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
       	
	}
  
  

	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
		// Empty override: no format verification is done for this type, whatever the date.
		return;
	}

	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception { 
    	Vector[] v = super.getCertificateFormatErrors(risultati);
    return v;
	}

  
	public Vector[] getErrors(Risultati risultati) throws Exception { 
    	Vector[] v = super.getErrors(risultati);
    return v;
	}

}
