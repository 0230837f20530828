/*
 * Checks a certificate against three CNS policy OIDs and an expected user-notice sentence, on top
 * of the BASESSLCLIENT checks. Check runs the parent checks first. It then takes a user identifier
 * from the subject CN and tests the policy extension. Each outcome is stored as a pass/fail flag
 * plus a reason code in the VerifyChecks object held by the RisultatiVerifica argument.
 * getCertificateFormatErrors later reads those codes back and turns failures into messages, so
 * Check must have run on the same Risultati first. Subclasses change the policy rule by overriding
 * certificatePolicyCheck, which Check calls through dynamic dispatch.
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

//**************************************************************************************************
public class CNS extends BASESSLCLIENT 
//**************************************************************************************************
{

    public CNS(X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception
    {
    	super(_certificato,_cartella,_check_crl);
    }

    //----------------------------------------------------------------------------------------------
    public String leggiIDSigner() 
    //----------------------------------------------------------------------------------------------
    {
    	int sep = 0;
    	String codf = null;
    	
    	// The identifier is the part of the subject CN before the first '/'. For example, a CN of
    	// "ABC123/456" yields "ABC123".
    	String DN    = this.cert.getSubjectDN().toString();
		String CF    = CertificateParse.getPartFromDN(DN,"cn");
		sep = CF.indexOf('/');
        // A test of sep > 0 rejects both a missing '/' (-1) and a leading one (0). Either case
        // leaves codf null and the method returns "".
        if (sep > 0)
        	codf = CF.substring(0, sep);    	
    	// This method returns "" rather than null when no identifier is found, and it writes the
    	// log line only for a non-empty result.
    	if (codf == null || codf.equals("") )
    		return "";    	
    	CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe CNS");
    	return codf;
   }
    
    //----------------------------------------------------------------------------------------------
    public String[] leggiNome() 
    //----------------------------------------------------------------------------------------------
    {
    	// Returns a new two-slot array holding the literal text "NULL" in both slots, not null
    	// references, whatever the certificate contains.
    	String[] arr = new String[2];

		arr[0]="NULL";
		arr[1]="NULL";
		return arr;
   }

    //----------------------------------------------------------------------------------------------
    public boolean certificatePolicyCheck(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        // Returns false only when the certificate has no policy OIDs or the matched policy's
        // notice does not begin with the expected sentence. A missing CNS OID or a missing notice
        // is still recorded as a failure in VerifyChecks, but the method returns true.
        boolean  flag          = true;
        int      trovato       = 0;
        
        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();
        
        String[] exts = null;
        // A null result means no certificate policy was found, which leads to the
        // CERTIFICATE_POLICY_NOT_FOUND branch below.
        exts = CertificateParse.getCertificatePolicyId(cert);
        if (exts != null)
        {
            vc.setCertificatePolicyCheck(0);
            vc.setCertificatePolicyCodeCheck(0);

            int size   = 0;
            int i      = 0;
            size = exts.length;

            String OidCns1 = "1.3.76.16.2.1";
            String OidCns2 = "1.3.159.6.1.3.2.10";
            String OidCns3 = "1.3.76.12.1.1.10.2.2.10";
            
            // Compares trimmed entries and stops at the first of the three OIDs found, so i keeps
            // that index after the break. Every entry before the match is logged as unrecognised.
            // If nothing matches, the loop ends with trovato still 0.
            for (i=0; i<size; i++)
            {
                if (exts[i].trim().equals(OidCns1))
                {
                    trovato = 1;                    	
                    flag = true;
                }
                else if (exts[i].trim().equals(OidCns2))
                {
                    trovato = 2;                    	
                    flag = true;
                }
                else if (exts[i].trim().equals(OidCns3))
            	{
                	trovato = 3;                    	
                 	flag = true;
            	}
                if (trovato > 0)
                	break;
                CTLog.log4("oid non riconosciuto per una cns:"+exts[i]);
            }
            
            if (trovato > 0)
            {
            	vc.setCertificatePolicyCheck(0);
            	vc.setCertificatePolicyCodeCheck(0);
            	// Passes the untrimmed entry at the matched index, so the notice is looked up for
            	// that single policy only.
            	String oid[] = {exts[i]};            	
                String notice = CertificateParse.getCertificatePolicyUserNotice(cert,oid);
                if (notice != null)
                {
                	UserNotice un = new UserNotice();
                	// This is true whenever this branch runs, because a match needs at least one
                	// element.
                	if (exts.length > 0)
                		un.setOidPolicyQualifierUN(exts[i]);                    	
                    // The notice is stored in the results before it is judged. A non-compliant
                    // notice therefore remains available to getCertificateFormatErrors for
                    // logging.
                    un.setUserNoticeText(notice);
                    ((RisultatiVerifica)risultati).setUserNotice(un);
                    // The test works on trimmed, lowercased text and only requires the expected
                    // sentence as a prefix. For example, "  Identifies X.509 ... Italian
                    // regulation; see CPS" passes.
                    String noticetrim = notice.trim().toLowerCase();
                    if((noticetrim.startsWith("identifies x.509 authentication certificates issued for the italian national service card (cns) project in according to the italian regulation")))
                    {
                    	vc.setUserNoticeCheck(0);
                    	vc.setUserNoticeCodeCheck(0);
                    }
                    else
                    {
                    	CTLog.log4("usernotice trovato: "+noticetrim);
                    	CTLog.log4("usernotice  atteso: identifies x.509 authentication certificates iissued for the italian national service card (cns) project in according to the italian regulation");
                        vc.setUserNoticeCheck(1);
                        vc.setUserNoticeCodeCheck(parameters.USER_NOTICE_NOT_COMPLIENT);
                        flag = false;
                    }
                }
                else//manca il notice
                {
                   	// A matched OID without a notice records USER_NOTICE_NOT_FOUND but keeps the
                   	// return value true.
                   	flag = true;
                	vc.setUserNoticeCheck(1);
                    vc.setUserNoticeCodeCheck(parameters.USER_NOTICE_NOT_FOUND);
                }
            }
            else//nessuno degli oid CNS e' presente
            {
            	// When none of the CNS OIDs is present, the policy check is marked failed with
            	// OID_CNS_CHECK_FAILED, yet the method returns true.
            	vc.setCertificatePolicyCheck(1);
            	vc.setCertificatePolicyCodeCheck(parameters.OID_CNS_CHECK_FAILED);
            	flag = true;
            }               
        }    
        else            //non c'e' un oid 
        {
            vc.setCertificatePolicyCheck(1);
            vc.setCertificatePolicyCodeCheck(parameters.CERTIFICATE_POLICY_NOT_FOUND);
            flag = false;
        }
        return flag;
    }

    
    //----------------------------------------------------------------------------------------------
    public void Check(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        boolean flag = true;
        boolean ret  = true;

        // The parent checks run first, so their codes are already in VerifyChecks before the CNS
        // codes are added.
        super.Check(risultati);

        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();

        // In this class leggiIDSigner gives "" rather than null when there is no identifier, so
        // the empty-string branch is the one that normally fires. The null branch serves overrides
        // that return null, and it still stores the null signer id.
        String tmp = leggiIDSigner(); 
        if (tmp != null)
        {        	
        	if (tmp.length() < 1)
        	{
        		vc.setIDCheck(1);
        		vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
        		ret = false;
        	}
        	else
        	{
        		vc.setIDCheck(0);
        		vc.setIDCodeCheck(0);
        		((RisultatiVerifica)risultati).setSignerId(tmp);
        	}
        }
        else
        {
        	((RisultatiVerifica)risultati).setSignerId(tmp);
        	vc.setIDCheck(1);
        	vc.setIDCodeCheck(parameters.USER_ID_NOT_FOUND);
        	ret = false;
        }
        flag = flag && ret;
        
        // This call dispatches to a subclass override, so CNSLIKE's inverted rule runs here for
        // CNSLIKE instances. Check returns void, so callers see outcomes only through the codes in
        // VerifyChecks.
        ret = this.certificatePolicyCheck(risultati);
        CTLog.log6("=========Eseguito il controllo della CertificatePolicy nella classe CNS");
        flag = flag && ret;
        
        CTLog.log6("=========Fine verifica formale del certificato nella classe CNS");
    }
    
    //----------------------------------------------------------------------------------------------
    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        // Starts from the parent's vectors, where v[0] holds messages and v[1] holds the matching
        // Integer codes at the same positions. Only failures are appended, each as one message and
        // code pair.
        Vector[] v = super.getCertificateFormatErrors(risultati);
        String err = "";
        
        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();
        int code;
    
        // This reads the same VerifyChecks object as vc. OID_CNSLIKE_CHECK_FAILED is set only by
        // the CNSLIKE override. Code 0 and the unknown codes are logged but never reported.
        code = risultati.getVerifyChecks().getCertificatePolicyCodeCheck();
        err  = "";
        switch (code)
        {       
            case parameters.CERTIFICATE_POLICY_NOT_FOUND:
                err = "Estensione Certificate Policy non presente";
                break;
            case parameters.OID_CNSLIKE_CHECK_FAILED:
            	err = "L'estensione Certificate Policy non deve cotenere OID delle CNS";
            	break;
            case parameters.OID_CNS_CHECK_FAILED:
                err = "L'estensione Certificate Policy non contiene uno degli OID richiesti";
                break;
            case 0:
            	CTLog.log5("L'estensione Certificate Policy contiene il corretto OID");
                break;  
            case parameters.UNKNOWN:
            case parameters.UNKNOWN_CERTIFICATEPOLICY:
                CTLog.log2("Estensione Certificate Policy non valutata");
                break;
            default:
                CTLog.log2("*Estensione Certificate Policy non valutata*");
                break;
        }
        if (!err.equals(""))
        {
            v[0].add(err);
            v[1].add(new Integer(code));		
            CTLog.log2("------"+err);
        }
        
        // Notice codes are examined only when the policy code is 0. A certificate with a missing
        // or wrong policy OID therefore gets one policy error and no second notice error.
        if (code == 0)
        {
            code = vc.getUserNoticeCodeCheck();
            err  = "";
            switch (code)
            {       
                case 0:
                	CTLog.log5("Usernotice presente e corretto");
                    break;
                
                case parameters.USER_NOTICE_NOT_FOUND:
                    err = "Usernotice non presente";
                    break;
                case parameters.USER_NOTICE_NOT_COMPLIENT:
                    err = "Usernotice non appropriato";
                    break;
                case parameters.UNKNOWN:
                case parameters.UNKNOWN_USER_NOTICE:
                	CTLog.log2("Usernotice non valutato");
                    break;
                default:
                    CTLog.log2("*Usernotice non valutato*");
                    break;
            }
            if (!err.equals(""))
            {
                v[0].add(err);
                v[1].add(new Integer(code));		
                CTLog.log2("------"+err);
            }
        }
        
        // The notice object is present whenever a notice was found for a matched OID, including a
        // non-compliant one.
        UserNotice un = ((RisultatiVerifica)risultati).getUserNotice();
        if (un != null)
        {
        	CTLog.log4("Letto usernotice: "+un.getUserNoticeText());
        	CTLog.log4("Oid usernotice: "+un.getOidPolicyQualifierUN());
        }
        // ID Signer
        code = vc.getIDCodeCheck();
        err ="";
    	// Only USER_ID_NOT_FOUND and ORGANIZATION_NOT_EXPECTED become errors, with their text
    	// taken from CTMsgUtil. ORGANIZATION_NOT_EXPECTED is never set by this class's Check.
    	switch(code)
    	{
    		case 0:
                CTLog.log5("Identificativo utente: "+((RisultatiVerifica)risultati).getSignerId());
    			break;
    		case parameters.UNKNOWN:
    		case parameters.UNKNOWN_USER_IDENTITY: //IL test sull'identificativo utente non sarà eseguito
    			CTLog.log2(CTMsgUtil.getMessage(code));
    			break;
    		case parameters.USER_ID_NOT_FOUND:
    			err = CTMsgUtil.getMessage(code);
                break;
			case parameters.ORGANIZATION_NOT_EXPECTED:
				err = CTMsgUtil.getMessage(code);
				break;
    		default:
                CTLog.log2("*Identificativo utente non valutato*");
    			break;
    	}
    	if (!err.equals(""))
    	{
            CTLog.log2("------"+err);
    		v[0].add(err);
    		v[1].add(new Integer(code));		
    	}

        return v;
    }
    
    //----------------------------------------------------------------------------------------------
    public Vector[] getErrors(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        Vector[] v = super.getErrors(risultati);
        return v;
    }
    
    public void verificaIntegrita(Risultati risultati, Date data) throws Exception
    {	
    	// The date is not used; the call delegates to the one-argument verificaIntegrita.
    	this.verificaIntegrita(risultati);
    }

}	//	end class CNS
