package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyChecks;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/*
CLASSE PER GESTIRE IL SIGILLO QUALIFICATO
 */

public class SIGILLOQUALIFICATO extends FIRMAEUROPEA
{
	private static final String OID_ORGANIZATIONIDENTIFIER = "2.5.4.97";
	
	
	public SIGILLOQUALIFICATO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception
	{	
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * @see it.zallavo.entrate.crypto.telem.verifica.model.FIRMABASE#leggiIDSigner()
	 */
	public String leggiIDSigner()
	{
		// Any exception from the DN lookup is printed and swallowed, so the method then returns
		// null.
		ASN1ObjectIdentifier id= new ASN1ObjectIdentifier(OID_ORGANIZATIONIDENTIFIER);
		String value = null;
		try {
			value = CertificateParse.getPartFromDN(cert, id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		CTLog.log6("=========Eseguito il controllo sulla presenza identificativo utente nella classe SIGILLOQUALIFICATO");
		return value;
	}
	/**
	 * @see it.zallavo.entrate.crypto.telem.verifica.model.FIRMAEUROPEA#QCCheck(RisultatiVerifica)
	 */
	public boolean QCCheck(RisultatiVerifica risultati) throws Exception{
		
		List<String> lista = CertificateParse.getQCTypesIdList(cert);
		boolean flag = true ;
		
		VerifyChecks vc = (VerifyChecks) risultati.getVerifyChecks();
		// QCCheck is reset to 0 here and is not raised by this method; a failure is reported only
		// through QCCodeCheck and the false return value.
		vc.setQCCheck(0);
		
		// A null list and an empty list are treated alike: both set MISSING_QCTYPE and return
		// false.
		if(lista ==null){
			flag = false;
			vc.setQCCodeCheck(parameters.MISSING_QCTYPE); // QC non presenti
			return flag;
		}
		if(lista.isEmpty()){
			flag =false;
			vc.setQCCodeCheck(parameters.MISSING_QCTYPE);
			return flag;
		}else{
			
			Iterator<String> i = lista.iterator();
			int size = lista.size();
			if(size==0){
				flag =false;
				vc.setQCCodeCheck(parameters.MISSING_QCTYPE);
				return flag;
			}
			
			boolean QcType = false;
			// The loop scans the whole list rather than stopping at the first match, and other QC
			// types alongside the eseal one do not cause a failure.
			while(i.hasNext()){
				String oid =  i.next();
				// QcType eseal
				if(oid.equals("0.4.0.1862.1.6.2")){
					QcType = true;
				}
			}
			if(QcType){
				flag = true;
			}else{
				flag = false;
				vc.setQCCodeCheck(parameters.MISSING_QCTYPEESEAL); // QcType eseal non presente
				CTLog.log3("QCtype eseal non trovato");
			}
		}
		
		CTLog.log6("=========Eseguito il controllo sui QCS nella classe SIGILLOQUALIFICATO");
		return flag;
		
	}

	
	public void Check(Risultati risultati) throws Exception {
		super.Check(risultati);
	}
	
	public Vector[] getErrors(Risultati risultati)  throws Exception  {
		Vector[] v = super.getErrors(risultati);
		return v;
	}

/**
 * RACCOGLIE I MESSAGGI D'ERRORE RELATIVI AI CONTROLLI FORMALI
 */
		public Vector[] getFormatErrors(Risultati risultati) throws Exception {
			Vector[] v = super.getFormatErrors(risultati);
			return v;
		}
	
	/**
	 * RACCOGLIE I MESSAGGI D'ERRORE RELATIVI AI CONTROLLI FORMALI DEL CERTIFICATO
	 */
	    @Override
	     public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		     Vector[] v = super.getCertificateFormatErrors(risultati);
		     return v;
	   }
}
