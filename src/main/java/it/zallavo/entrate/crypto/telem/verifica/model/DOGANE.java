/*
 * A TELEMATICO subtype that reads the signer identifier from the CN in its own way. All other
 * checks are inherited and reached through the RisultatiVerifica overload of Check.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;

import java.security.cert.X509Certificate;

//**************************************************************************************************
public class DOGANE extends TELEMATICO 
//**************************************************************************************************
{
	//--------------------------------------------------------------------------------------------------
    public DOGANE(X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception
    //--------------------------------------------------------------------------------------------------
    {
    	super(_certificato,_cartella,_check_crl);
    }
	
   	//--------------------------------------------------------------------------------------------------    
    public String leggiIDSigner() 
   	//--------------------------------------------------------------------------------------------------
    {
    	// Keeps the CN up to the last '-', so "ABC-DEF-01" yields "ABC-DEF". With no '-', or with
    	// '-' only at position 0, this returns null rather than "".
    	int sep = 0;
    	String codf = null;
    	String DN    = this.cert.getSubjectDN().toString();
		String CF    = CertificateParse.getPartFromDN(DN,"cn");
		sep = CF.lastIndexOf('-');
	    if (sep > 0)
	    	codf = CF.substring(0, sep);
	    return codf;
	}
    //--------------------------------------------------------------------------------------------------
    public void Check(Risultati risultati) throws Exception 
    //--------------------------------------------------------------------------------------------------
    {
    	// The cast makes Java choose the Check overload taking RisultatiVerifica. A Risultati of
    	// any other type throws ClassCastException.
    	Check((RisultatiVerifica)risultati);


        CTLog.log6("=========Fine verifica formale del certificato della classe DOGANE");
   	}
}
