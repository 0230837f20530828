/*
 * Checks a TLS client certificate in three steps. getExtKUClientAuthentication requires the client
 * authentication extended key usage, KUCheck requires digital signature and rejects most other
 * usage bits, and leggiIDSigner takes the identifier from the subject CN. Check runs the two usage
 * checks and then readInfo, and each step writes a pass flag and a code into the VerifyChecks of
 * the results. getCertificateFormatErrors reads the EKU code back after Check and appends a
 * message and its code to the parallel vectors built by the parent. Subclasses override single
 * steps and rely on Check dispatching to them.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BASESSLCLIENT extends Certificato {

	private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
	/** Creates a new instance of BASESSLCLIENT */
	public BASESSLCLIENT(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato,_cartella,_check_crl);
	}
	
	//Legge l'identificativo dal certificato
	public String leggiIDSigner() {
		// The CN attribute of the subject DN is returned as it stands, with no further parsing.
		String DN = cert.getSubjectDN().toString();
		String id = CertificateParse.getPartFromDN(DN,"cn");
		CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe BASESSLCLIENT" );
		return id;
	}

	//Nome non ricavabile dal certificato: restituisce valori segnaposto
	public String[] leggiNome() {
		String[] arr = new String[2];
		arr[0] = "NULL";
		arr[1] = "NULL";
		return arr;
		
	}
	
	
 	 public boolean KUCheck(Risultati risultati) throws Exception {
     	boolean flag = true;
    	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      	//Legge il keyusage e controlla il bit corretto
      	boolean[] flags = cert.getKeyUsage();
      	// getKeyUsage returns null when the certificate has no key usage extension, and that case
      	// fails with KEY_USAGE_NULL.
      	if (flags == null) {
        	((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
        	((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
         	flag = false;
      	} else{
	      	// In the X509Certificate key usage array, index 0 is digitalSignature; without it the
	      	// key usage is rejected as not valid.
	      	boolean expectedku = flags[0];
	      	if (!expectedku) {
	         	((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
	         	((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
         		flag = false;
			} else {
        		// Bits 1 and 4 to 8 (nonRepudiation, keyAgreement, keyCertSign, cRLSign,
        		// encipherOnly, decipherOnly) must be off, while bits 2 and 3 (keyEncipherment,
        		// dataEncipherment) are tolerated. For example, digitalSignature plus
        		// keyEncipherment passes, but digitalSignature plus nonRepudiation fails with
        		// KEY_USAGE_FLAGS_NOT_EXPECTED.
        		boolean otherku = flags[1] || flags[4] || flags[5] || flags[6]|| flags[7] || flags[8];
				if (otherku) {
					flag = false;
		         	vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_FLAGS_NOT_EXPECTED);
		         	vc.setKeyUsageCheck(1);
        		} else {
					vc.setKeyUsageCodeCheck(0);
					vc.setKeyUsageCheck(0);
					flag = true;
        		}
      		}
   		}
   		CTLog.log6("=========Eseguito controllo del keyusage nella classe BASESSLCLIENT" );
   		return flag;
 	}	

	 public boolean getExtKUClientAuthentication(Risultati risultati) throws Exception {
      	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      	List<String> list = cert.getExtendedKeyUsage();
      	// The failure codes are preset so that every return path except the successful one leaves
      	// them in place: a null list, an empty list, or a list without client authentication.
      	vc.setExtendedKeyUsageCheck(1);
      	vc.setExtendedKeyUsageCodeCheck(parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND); 
      	if (list != null) {
        	int count = list.size();
         	if (count > 0) {
            	// Client authentication may stand anywhere in the EKU list.
            	if (!list.contains(OID_EKU_CLIENT_AUTH)) {
					CTLog.log3("EKU Client authentication non presente, trovato: "
						+ list);
               		return false;
            	}
            	vc.setExtendedKeyUsageCheck(0);
            	vc.setExtendedKeyUsageCodeCheck(0);
            	return true;
         	}
         	// Reached only for an empty EKU list.
         	CTLog.log6("=========Eseguito controllo dell'extended keyusage nella classe BASESSLCLIENT" );
         	return false;
      	}
      	return false;
	 }
  
  
	public void Check(Risultati risultati) throws Exception {
     	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
    	//Verifica se sono presenti le estensioni EKU e KU corrette
		getExtKUClientAuthentication(risultati);
     	CTLog.log6("=========Eseguito il controllo dell'extended keyusage client auth nella classe BASESSLCLIENT" );
     	KUCheck(risultati);
     	readInfo(risultati,cert);
     	CTLog.log6("=========Fine verifica formale del certificato nella classe BASESSLCLIENT" );
  	}
  
  

	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
		return;
	}

	
  	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception { 
 	    Vector[] v = super.getCertificateFormatErrors(risultati);
		int code = 0;
  	    String err = "";
  	    VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
		// Only the EKU code is mapped in this method; the key usage codes set by KUCheck are not
		// turned into messages here.
		code = vc.getExtendedKeyUsageCodeCheck();
		err = "";
     	switch (code) { 
     		case 0: CTLog.log5("Extended keyusage Client Authentication presente"); break;
     		// Unknown and unevaluated codes are only logged, and the default branch also adds
     		// nothing.
     		case parameters.UNKNOWN: 
     		case parameters.UNKNOWN_EXTENDED_KEYUSAGE: CTLog.log2("Extended keyusage Client Authentication non valutato"); break;
      		case parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND: err = "Extended keyusage Client Authentication non presente"; break;
      		default: CTLog.log2("*Extended keyusage Client Authentication non valutato*"); 
     	}	
		// v[0] collects messages and v[1] the matching codes, so both are appended together to
		// keep their indexes aligned.
		if (!err.equals("")) { 
			v[0].add(err);
			v[1].add(new Integer(code));
			CTLog.log2("------"+err);
		}
		return v;
	}

  
	public Vector[] getErrors(Risultati risultati) throws Exception { 
    	Vector[] v = super.getErrors(risultati);
    return v;
	}

}
