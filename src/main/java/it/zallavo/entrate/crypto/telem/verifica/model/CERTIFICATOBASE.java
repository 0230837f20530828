/*
 * Minimal certificate type that performs no usage or identifier checks. Check records the CAdES
 * check as passed with code 0 and then only runs readInfo. KUCheck always passes, and the signer
 * identifier is the empty string. The dated integrity check ignores its date and delegates to the
 * single-argument version.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CERTIFICATOBASE extends Certificato {
	/** Creates a new instance of CERTIFICATOBASE */
	public CERTIFICATOBASE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato,_cartella,_check_crl);
	}

	
  	public void Check(Risultati risultati) throws Exception {
      	// Both the code and the flag are set to 0 without inspecting the certificate, so this type
      	// always passes the CAdES check.
      	risultati.getVerifyChecks().setIsCadesCodeCheck(0);
      	risultati.getVerifyChecks().setIsCadesCheck(0);
      	readInfo(risultati,cert);
     	CTLog.log6("=========Fine verifica formale del certificato nella classe CERTIFICATOBASE" );
  	}

  
	public boolean KUCheck(Risultati risultati) throws Exception {
     	return true;
	}

  	//Nessun identificativo per il certificato di base
  	public String leggiIDSigner(){
    	return "";
  	}
    
  
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getCertificateFormatErrors(risultati);
    	return v;
	}

  
	public Vector[] getErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getErrors(risultati);
    	return v;
	}

  
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
     	//La data non viene usata
      	verificaIntegrita(risultati);
  	}
	
	
	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
		// No format verification is performed, for any date.
		return;
	}

}
