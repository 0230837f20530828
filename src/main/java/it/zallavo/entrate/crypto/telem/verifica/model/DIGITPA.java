/*
 * Validates a certificate only by comparing its fingerprint with fixed expected values. Check
 * records a fingerprint pass/fail code in VerifyChecks, and getCertificateFormatErrors turns a
 * failure into a message. The identity, key-usage, name, integrity, format and status methods here
 * return fixed values or do nothing. A separate static method compares a given signer certificate
 * with one other fixed fingerprint.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

//**************************************************************************************************
public class DIGITPA extends Certificato
//**************************************************************************************************
{
    //--------------------------------------------------------------------------------------------------
    public DIGITPA(X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception
    //--------------------------------------------------------------------------------------------------
    {
        super(_certificato,_cartella,_check_crl);
    }
	
    //--------------------------------------------------------------------------------------------------
	public static boolean ChekFingerprintSigner( X509Certificate signer)  throws Exception
    //--------------------------------------------------------------------------------------------------
	{
		// Returns false when the fingerprint cannot be computed. Otherwise it returns true only
		// for an exact, case-sensitive String.equals match with the constant, so the computed
		// string must have the same letter case and layout.
		boolean           iret               = true;
        String            fingerprint        = null;
        
        try
        {
            fingerprint = CertificateParse.getFingerprintAsString(signer);
        }
        catch (Exception e)
        {
            return false;
        }

        // This is the single value accepted for the signer; accepting a different signer means
        // changing this constant.
        String actual_fingerprint = "6b1103d8f8f8899b938c5e080053240a6b19fd21";
        
        CTLog.log2("fingerprint found: "    +fingerprint);
        CTLog.log2("fingerprint to compare: "+actual_fingerprint);

        if (fingerprint.equals(actual_fingerprint))
            iret = true;
        else
            iret = false;

        return iret;
	}
    
    @Override
    public String leggiIDSigner() {
		// Always returns null here, so no signer identifier is read from this certificate.
		return null;
	}

	@Override
	public boolean KUCheck(Risultati risultati) throws Exception {
		// Always returns true without inspecting the certificate.
		return true;
	}

	public String[] leggiNome() {
		// Returns null, not an array, unlike the CNS classes.
		return null;
	}

    //----------------------------------------------------------------------------------------------
    public void Check(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        // super.Check is not called, so this method sets only the fingerprint codes.
        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();
        

        String fingerprint = null;
        try
        {
            fingerprint = CertificateParse.getFingerprintAsString(cert);
        }
        catch (Exception e)
        {
            // If the fingerprint cannot be computed, the method returns before setting any
            // fingerprint code. The codes keep whatever values VerifyChecks already held.
            return;
        }
        String expected_fingerprintsigner_1 = "20ea4fb83593db5c4407a538c920ebc3c5b1559c";
        String expected_fingerprintsigner_2 =  "6664799c0483e62fa7c347156835797ddca4c9ee";
        CTLog.log3( "fingerprint found: "  +fingerprint);
        CTLog.log3("expected: "  +expected_fingerprintsigner_1+" or "+expected_fingerprintsigner_2);
        // Either of the two constants passes, and both branches record the same pass codes. Any
        // other string records FINGERPRINT_CHECK_FAILED.
        boolean trovato1 = fingerprint.equals(expected_fingerprintsigner_1);
        boolean trovato2 = fingerprint.equals(expected_fingerprintsigner_2);
        if (trovato1==true)
        {
            vc.setFingerprintCheck(0);
            vc.setFingerprintCodeCheck(0);
        }
    	else if (trovato2==true)
        {
            vc.setFingerprintCheck(0);
            vc.setFingerprintCodeCheck (0);
        }    	
        else            
        {
            vc.setFingerprintCheck(1);
            vc.setFingerprintCodeCheck(parameters.FINGERPRINT_CHECK_FAILED);
           }

        CTLog.log6("=========Fine verifica formale del certificato di "+this.getClass().getSimpleName());
    }

  //----------------------------------------------------------------------------------------------------
  public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
 //----------------------------------------------------------------------------------------------------
    {
        
        
        // Keeps the parent's message and code pairs, then adds one pair only for
        // FINGERPRINT_CHECK_FAILED. Code 0 and the unknown codes are only logged.
        Vector[] v = super.getCertificateFormatErrors(risultati);
        String err = "";
        
        VerifyChecks vc = (VerifyChecks)((RisultatiVerifica)risultati).getVerifyChecks();
        int code=vc.getFingerprintCodeCheck();
        err  = "";
       switch (code)
        {
               
           case 0:
               CTLog.log3("Fingerprint verificato correttamente");
               break;
           case parameters.UNKNOWN_FINGERPRINT:
           case parameters.UNKNOWN:
               CTLog.log4("Fingerprint non valutato");
               break;
           case parameters.FINGERPRINT_CHECK_FAILED:
               err="Fingerprint non verificato";
               break;
           default:
               CTLog.log3("*Fingerprint non valutato*");
               break;
        }
        if (!err.equals(""))
        {
            v[0].add(err);
            v[1].add(new Integer(code));        
            CTLog.log2(err);
        }
       
        return v;
    }
    
    //----------------------------------------------------------------------------------------------
    public Vector[] getErrors(Risultati risultati) throws Exception
    //----------------------------------------------------------------------------------------------
    {
        Vector[]     v = super.getErrors(risultati);
        return v;
    }
    
 /**
  * Integrity verification does nothing for this type, whatever the date.
  */
 public void verificaIntegrita(Risultati risultati, Date data) throws Exception
    {	
    }

/**
 * Format verification does nothing for this type.
 */
public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
}

public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid)
throws Exception {
	// Returns 0 for every certificate, CRL and date, without reading any of them.
	return 0;
}

}
