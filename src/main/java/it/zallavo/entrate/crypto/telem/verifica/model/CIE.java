/*
 * Validates an identity card authentication certificate on top of the TLS client checks. Check
 * first runs the inherited EKU, key usage and readInfo steps. It then derives the signer
 * identifier from the CN and stores it, and finally runs certificatePolicyCheck, which looks for
 * the expected policy OID and the user notice attached to that policy. Each step leaves a flag and
 * a code in VerifyChecks, and getCertificateFormatErrors later turns the policy, user notice and
 * identifier codes into messages appended after the parent's. The dated integrity check is an
 * empty override here.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CTMsgUtil;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.UserNotice;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CIE extends BASESSLCLIENT {
	/** Creates a new instance of CIE */
	public CIE(X509Certificate _certificato, String _cartella,Boolean _check_crl) throws Exception {
		super(_certificato,_cartella,_check_crl);
	}  
  
  
  	//Legge l'identificativo dal certificato
  	public String leggiIDSigner() {
		// The identifier is the part of the CN before the first '/'. For a CN of "ABC123/0042",
		// indexOf gives 6 and the result is "ABC123". A CN with no '/', or one that starts with
		// '/', yields "".
		int sep = 0;
		String codf = null;
		String DN = cert.getSubjectDN().toString();
		String CF = CertificateParse.getPartFromDN(DN,"cn");
		sep = CF.indexOf('/');
		if (sep > 0) {
			codf = CF.substring(0,sep);
		}
		if (codf != null && !codf.equals("")) {
			CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe CIE" );
			return codf;
		}
		return "";
  	}
	
	
	//Nome non ricavabile dal certificato: restituisce valori segnaposto
    public String[] leggiNome() {
    	String[] arr = new String[2];
    	arr[0] = "NULL";
    	arr[1] = "NULL";
    	return arr;
	}

	
	public boolean certificatePolicyCheck(Risultati risultati) throws Exception {
		boolean flag = true;
		int trovato = 0;
		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
		String[] exts = CertificateParse.getCertificatePolicyId(cert);
		if (exts != null) {
			// The codes are set to passing as soon as a policy list exists; the branches below
			// overwrite them when the OID is missing.
			vc.setCertificatePolicyCheck(0);
    		vc.setCertificatePolicyCodeCheck(0);
	    	int size = exts.length;
    		String OidCie = "1.3.76.47.4";
			int i = 0;
	      	// Breaking on the first match keeps i at the matching index, which exts[i] relies on
	      	// after the loop; each non-matching OID seen before it is logged.
	      	for (i = 0; i < size; i++) {
	       		if (exts[i].trim().equals(OidCie)) {
				    trovato = 1;  
					flag = true;
	       		}
				if (trovato > 0)
					break;
				else
					CTLog.log4("oid non riconosciuto per una CIE:"+ exts[i]);
	     	}
	      	CTLog.log6("=========Eseguito il controllo della presenza del PolicyIdentifier 1.3.76.47.4 nell'estensione CP nella classe CIE" );

			if (trovato > 0) {
         		vc.setCertificatePolicyCheck(0);
         		vc.setCertificatePolicyCodeCheck(0);
         		// Only the matching policy OID is passed, so the notice is read from that policy's
         		// qualifiers.
         		String[] oid = { exts[i] };
				String notice = CertificateParse.getCertificatePolicyUserNotice(cert, oid);
				if (notice != null) {
					UserNotice un = new UserNotice();
					if (exts.length > 0)
						un.setOidPolicyQualifierUN( exts[i]);
					un.setUserNoticeText(notice);
					((RisultatiVerifica) risultati).setUserNotice(un);
					// The comparison ignores case and surrounding whitespace, and only the prefix
					// has to match, so any text after it is accepted.
					String noticetrim = notice.trim().toLowerCase();
					if (noticetrim.startsWith("x.509 authentication certificate issued by the italian ministry of interior for the electronic identity card"))  {
						vc.setUserNoticeCheck(0);
						vc.setUserNoticeCodeCheck(0);
					} else {
		                CTLog.log4("Errore usernotice  atteso: identifies x.509 authentication certificates iissued for the italian national service card (cns) project in according to the italian regulation");
						vc.setUserNoticeCheck(1);
						vc.setUserNoticeCodeCheck(parameters.USER_NOTICE_NOT_COMPLIENT); 
    					flag = false;
					}
      			} else {
				    vc.setUserNoticeCheck(1);
				    vc.setUserNoticeCodeCheck(parameters.USER_NOTICE_NOT_FOUND); 
	       		}
      			CTLog.log6("=========Eseguito il controllo della presenza dello usernotice, con il testo richiesto dalla normativa nella classe CIE" );
				return flag;
		    } else {
			    vc.setCertificatePolicyCheck(1);
			    vc.setCertificatePolicyCodeCheck(parameters.OID_CIE_CHECK_FAILED); 
     			return flag;
			} 
		} else {
      		// A null result from getCertificatePolicyId means no policy identifiers were found,
      		// which sets CERTIFICATE_POLICY_NOT_FOUND and returns false.
      		vc.setCertificatePolicyCheck(1);
      		vc.setCertificatePolicyCodeCheck(parameters.CERTIFICATE_POLICY_NOT_FOUND); 
      		flag = false;
	  	}
        return flag;
	}
 

   	public void Check(Risultati risultati) throws Exception {
     	boolean flag = true;
      	boolean ret = true;
      	super.Check(risultati);
      	VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
      	String tmp = leggiIDSigner();
      	if (tmp != null) {
        	// An empty identifier, as returned when the CN has no usable '/' prefix, fails with
        	// USER_ID_NOT_FOUND and is not stored as the signer id.
        	if (tmp.length() < 1) {
          		vc.setIDCheck(1);
          		vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
          		ret = false;
        	} else {
          		vc.setIDCheck(0);
          		vc.setIDCodeCheck(0);
          		((RisultatiVerifica) risultati).setSignerId(tmp);
       		}
     	} else {
        	((RisultatiVerifica) risultati).setSignerId(tmp);
        	vc.setIDCheck(1);
        	vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
        	ret = false;
      	}
      	flag = flag && ret;
      	// The policy check runs whatever the identifier outcome was.
      	ret = certificatePolicyCheck(risultati);
      	flag = flag && ret;
     	CTLog.log6("=========Fine verifica formale del certificato nella classe CIE" );
   	}
  
 	/**
 	 * Empty override: a dated integrity check performs no verification for this type.
 	 */
 	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
     //Nessuna verifica aggiuntiva
	}
	
  	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getCertificateFormatErrors(risultati);
		String err = "";
		VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
    	int code = risultati.getVerifyChecks().getCertificatePolicyCodeCheck();
   		err = "";
     	switch (code) {
      		case 0: CTLog.log4("L'estensione Certificate Policy contiene il corretto OID"); break;
      		// Unknown or unevaluated policy codes are only logged and add no error.
      		case parameters.UNKNOWN: 
      		case parameters.UNKNOWN_CERTIFICATEPOLICY: CTLog.log5("Estensione Certificate Policy non valutata"); break;
      		case parameters.CERTIFICATE_POLICY_NOT_FOUND: err = "Estensione Certificate Policy non presente"; break;
      		case parameters.OID_CIE_CHECK_FAILED: err = "L'estensione Certificate Policy non contiene uno degli OID richiesti"; break;
      		default: CTLog.log2("*Estensione Certificate Policy non valutata*"); 
    	}
		if (!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			CTLog.log2("------"+err);
		} 
      	// The user notice is reported only when the policy OID was found, because
      	// certificatePolicyCheck sets the notice codes only on that path.
      	if (code == 0) {
      		code = vc.getUserNoticeCodeCheck();
      		err = "";
     		switch (code) {
				case 0: CTLog.log4("Usernotice presente e corretto"); break;
        		case parameters.UNKNOWN: 
        		case parameters.UNKNOWN_USER_NOTICE: CTLog.log5("Usernotice non valutato"); break;
        		case parameters.USER_NOTICE_NOT_FOUND: err = "Usernotice non presente"; break;
        		case parameters.USER_NOTICE_NOT_COMPLIENT: err = "Usernotice non appropriato"; break; 
        		default: CTLog.log2("*Usernotice non valutato*"); 
      		}	
			if (!err.equals("")) { 
				v[0].add(err);
			    v[1].add(new Integer(code));
				CTLog.log2("------"+err);
			}
    	}
		// certificatePolicyCheck stores a notice only when one was read for the matching policy;
		// here it is just logged.
		UserNotice un = ((RisultatiVerifica) risultati).getUserNotice();
		if (un != null) {
       		CTLog.log4("Letto usernotice: " + un.getUserNoticeText());
	   		CTLog.log4("Oid usernotice: " + un.getOidPolicyQualifierUN());
		}
      	// The identifier code is reported whatever the policy outcome, with messages taken from
      	// CTMsgUtil using the code itself as the key.
      	code = vc.getIDCodeCheck();
       	err = "";
      	switch (code) {
			case 0: CTLog.log4("Identificativo utente: " + ((RisultatiVerifica) risultati).getSignerId()); break;
			case parameters.UNKNOWN: 
			case parameters.UNKNOWN_USER_IDENTITY: CTLog.log5(CTMsgUtil.getMessage(code)); break;
			case parameters.USER_ID_NOT_FOUND: err = CTMsgUtil.getMessage(code); break;
			case parameters.ORGANIZATION_NOT_EXPECTED: err = CTMsgUtil.getMessage(code); break;		
			default: CTLog.log2("*Identificativo utente non valutato*"); 		
      	}	
		// The message and the code are appended together so the two vectors stay aligned.
		if (!err.equals("")) {
			CTLog.log2("------" + err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		return v;
	}

   
	public Vector[] getErrors(Risultati risultati) throws Exception {
    	Vector[] v = super.getErrors(risultati);
    return v;
	}
	
}
