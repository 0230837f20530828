/*
 * Validates certificates that go through the whole CNS flow but must not carry any of the three
 * CNS policy OIDs. CNS.Check calls certificatePolicyCheck through dynamic dispatch, so the
 * override here replaces the CNS policy and notice rule. CNS.getCertificateFormatErrors then turns
 * the OID_CNSLIKE_CHECK_FAILED code set here into its message.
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

//**************************************************************************************************
public class CNSLIKE extends CNS 
//**************************************************************************************************
{

    public CNSLIKE (X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception
    {
    	super(_certificato,_cartella,_check_crl);
    }

    //----------------------------------------------------------------------------------------------
    public String[] leggiNome() 
    //----------------------------------------------------------------------------------------------
    {
    	// As in CNS, returns the fixed text "NULL" in both slots.
    	String[] arr = new String[2];

		arr[0]="NULL";
		arr[1]="NULL";
		return arr;
   }

    //----------------------------------------------------------------------------------------------
    public boolean certificatePolicyCheck(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        // Returns false, and records OID_CNSLIKE_CHECK_FAILED, only when a CNS OID is present. A
        // missing policy extension, or one holding only other OIDs, passes with codes 0. User
        // notice codes are never set here.
        boolean  flag          = true;
        int      trovato       = 0;
        String classe = getClass().getName();
    	int ind = classe.lastIndexOf('.');
    	if (ind > 0)
    		classe = classe.substring(ind+1);
    	
        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();
        // The policy codes are reset to pass before the search, so a CNS OID match is the only way
        // to fail. When exts is null, nothing changes after this reset.
        vc.setCertificatePolicyCheck(0);
        vc.setCertificatePolicyCodeCheck(0);
        
        String[] exts = null;
        exts = CertificateParse.getCertificatePolicyId(cert);
        if (exts != null)
        {
            int size   = 0;
            int i      = 0;
            size = exts.length;

            String OidCns1 = "1.3.76.16.2.1";
            String OidCns2 = "1.3.159.6.1.3.2.10";
            String OidCns3 = "1.3.76.12.1.1.10.2.2.10";
            
            
            // Uses the same trimmed comparison as CNS and stops at the first match, but unmatched
            // OIDs are not logged. For example, ["1.2.3", "1.3.76.16.2.1"] sets trovato to 1 at
            // index 1, which fails the check.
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
            }
            if (trovato > 0)
            {
              	vc.setCertificatePolicyCheck(1);
              	vc.setCertificatePolicyCodeCheck(parameters.OID_CNSLIKE_CHECK_FAILED);            	
              	flag = false;
            }                  
        }           
        return flag;
    }
    

    //----------------------------------------------------------------------------------------------
    public void Check(Risultati risultati)  throws Exception
    //----------------------------------------------------------------------------------------------
    {

        // Runs the full CNS chain (parent checks, signer id, then this class's policy rule); only
        // the closing log line is added here.
        super.Check(risultati);
        
        CTLog.log6("=========Fine verifica formale del certificato  nella classe CNSLIKE");
    }
    
    //----------------------------------------------------------------------------------------------
    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        // The CNS method already maps OID_CNSLIKE_CHECK_FAILED to a message. When the policy code
        // is 0 it also reads the user notice code, which this class leaves at whatever value
        // VerifyChecks already held.
        Vector[] v = super.getCertificateFormatErrors(risultati);
        return v;
    }


    //----------------------------------------------------------------------------------------------
    public Vector[] getErrors(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        Vector[]   v = super.getErrors(risultati);
        return v;
    }

    
    public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception
    {
    	// Delegates unchanged to the parent's format verification.
    	super.verificaFormato(risultati,dataverifica);
    }
}
