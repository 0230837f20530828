/*
 * A TELEMATICO subtype that keeps every inherited check, including the signer identifier rule. It
 * only routes Check to the RisultatiVerifica overload and logs when it finishes.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;

import java.security.cert.X509Certificate;

//**************************************************************************************************
public class ENTRATE extends TELEMATICO 
//**************************************************************************************************
{
    //--------------------------------------------------------------------------------------------------
    public ENTRATE(X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception
    //--------------------------------------------------------------------------------------------------
    {
    	super(_certificato,_cartella,_check_crl);
    }
	
    //--------------------------------------------------------------------------------------------------
    public void Check(Risultati risultati) throws Exception
    //--------------------------------------------------------------------------------------------------
    {
    	// As in DOGANE, the cast selects the RisultatiVerifica overload and fails with
    	// ClassCastException for other Risultati types.
    	Check((RisultatiVerifica)risultati);
    	
    	//--------------------------------------------------------------------------------------------------
        CTLog.log6("=========Fine verifica formale del certificato della classe ENTRATE");
    }

}
