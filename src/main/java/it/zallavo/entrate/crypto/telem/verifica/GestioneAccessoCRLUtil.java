package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public abstract class GestioneAccessoCRLUtil
{
	String		policy = "";
	
	
	public GestioneAccessoCRLUtil(String _policy) throws Exception
	{
		this.policy = _policy;
	}
	
	public GestioneAccessoCRLUtil() throws Exception
	{
	}
	
	
	/**
	 * Esegue il check di validita' dell'IDP
	 * L'IDP della crl deve corrispondere a uno dei CDP presenti nel certificato
	 * @param crl
	 * @param id
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	static public int crlValidationIDP2(X509CRL crl, String id, X509Certificate cert) throws Exception
	{
		int iret = 0;
		String[] cdpUrls = GestoreCRL.GetCRLDP(cert);
		String idp_name = CertificateParse.getIDP(crl);
		String cdp = "";
		boolean trovato = false;
		
		if (idp_name != null)
		{
			for (int i = 0; i< cdpUrls.length;i++)
			{
				cdp = cdpUrls[i];
				if (idp_name.toLowerCase().equals(cdp.toLowerCase()))
				{
					trovato = true;
					break;
				}
			}
			if (trovato == false)
			{
				iret = parameters.CRL_IDP_NOT_EXPECTED;
				CTLog.log2("IDP2 check fallito per crl " + id + ", IDP: " + idp_name + ", cdp: " + cdp);
			}
			else
			{
				CTLog.log4("IDP2 check OK FOR crl " + id);
			}
		}
		else
			CTLog.log3("IDP2 check non eseguito: IDP non presente " );
		
		return(iret);
	}
	
	
	
	/**
	 * Esegue il check di validita' dell'IDP
	 * Estensione critica 
	 * I valori del campo per il CDP nel certificato e il campo IDP di una CRL devono matchare
	 * @param crl
	 * @param id
	 * @param cdp
	 * @return
	 * @throws Exception
	 */
	static public int crlValidationIDP(X509CRL crl, String id, String[] cdp) throws Exception
	{
		int iret = 0;
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("2.5.29.28");
		String idp_name = CertificateParse.getIDP(crl);
		
		if (idp_name != null)
		{
			Set<String>			critical_extensions = crl.getCriticalExtensionOIDs();
			boolean 			is_critical = false;
			
			if (critical_extensions != null)
			{
				is_critical = critical_extensions.contains(oid.getId());
				CTLog.log4("trovato IDP: " + idp_name);
				CTLog.log4("IDP e' critico: " + is_critical);
			}
			if (is_critical == false)
				CTLog.log2("ERRORE - La crl non ha marcato come critica l'estensione IDP, " + id);

			idp_name = java.net.URLDecoder.decode(idp_name, "UTF-8");
			boolean trovato = false;
			if (cdp != null)
			{
				for (int i = 0; i< cdp.length;i++)
				{
					if (idp_name.toLowerCase().equals(cdp[i].toLowerCase()))
					{
						trovato = true;
						break;
					}
				}
				if (trovato == false) 
				{
						iret = parameters.CRL_IDP_NOT_EXPECTED;
						CTLog.log2("IDP check fallito per crl " + id + ", IDP: " + idp_name + ", cdp: " + Arrays.toString(cdp));
				}	
				else
					CTLog.log4("IDP check OK - crl " + id);
			}
		}
		else
			CTLog.log3("IDP check non eseguito: IDP non presente " );
		return(iret);
	}
	
	
	
	/**
	 * Esegue il check di validita' dell'Issuer DN
	 * Il campo issuer DN della crl deve essere uguale all'issuer DN del certificato
	 * @param crl
	 * @param id
	 * @param cert
	 * @return
	 */
	static public int crlValidationIssuerDN(final X509CRL crl, final String id, final X509Certificate cert) 
	{
		int iret = 0;
		X500Principal principal_crl = crl.getIssuerX500Principal();
		X500Principal principal_cert = cert.getIssuerX500Principal();
		
		if (!principal_crl.equals(principal_cert))
		{
			iret = parameters.CRL_ISSUER_MISMATCH;
			CTLog.log2("crl's issuer check failed: crl's issuer: " + principal_crl + ", certificates's issuer: " + principal_cert + " - id " + id);
		}
		else
			CTLog.log4("crl's issuer check OK - id " + id);
		
		return(iret);
	}
	
	/**
	 * Verifica la availability della CRL in cache
	 * @param cert
	 * @param authority
	 * @param crl
	 * @param id
	 * @param data
	 * @param cs
	 * @param cdp
	 * @param is_subca
	 * @return
	 * @throws Exception
	 */
	static public int getValidCRLFromCache(X509Certificate cert, X509Certificate authority, X509CRL crl[], String id, Date data, CertsStore cs, String[] cdp, boolean is_subca) throws Exception
	{
		String crl_path = parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl";
		int iret = 1;
		
		crl[0] = null;
		try
		{
			crl[0] = CRLUtils.makeX509CRL(crl_path);
			CTLog.log5("Creato l'oggetto crl: " + id);
		}
		catch (Exception ex)
		{
			crl[0] = null;
		}
		if (crl[0] == null)
			return(parameters.CRL_NULL);
		
	
		if (GestioneAccessoCRL.isCRLexpired(crl[0], authority, id) == true)
		{
			crl[0] = null;
			iret = parameters.CRL_EXPIRED;
			return(iret);
		}
		CTLog.log5("Eseguito il check sulla scadenza della crl: " + id);
		iret = crlValidation(cert, authority, crl[0], id, data, cs, is_subca, cdp);
		if (iret != 0)
		{
			crl[0] = null;
			CTLog.log5("Eseguito il check sulla affidabilita': " + id);
		}
		
		return(iret);
	}
	
	

	
	/**
	 * Verifica lo status della CRL in base alla tipologia
	 * @param cert
	 * @param certAuthority
	 * @param crl
	 * @param id
	 * @param data
	 * @param cs
	 * @param is_subca
	 * @param cdp
	 * @return
	 * @throws Exception
	 */
	static public int crlValidation(X509Certificate cert, X509Certificate certAuthority, X509CRL crl, String id, Date data, CertsStore cs, boolean is_subca, String[] cdp) throws Exception
	{	
		String id_ca = null;
		int iret = 0;
		
		
		id_ca = CRLUtils.getIdCAFromCRL(crl);
		String	stato = CertificateParse.getPartFromDN(cert.getIssuerDN().toString(), "C");
		
		if (!is_subca && certAuthority == null)			// issuer != subca  
		{
			if (cs != null)
				iret = CRLUtils.checkCRLStatus(crl, id, cs, data, stato);	
			else
			{
				CTLog.log2("Non e' stato possibile valutare attendibilita' della crl " + id + ": certstore null");
				iret = 1;
			}
		}
		else
			iret = CRLUtils.checkCRLStatus(cert, certAuthority, crl, id, data, is_subca);
		
		if (iret == 0)	// crl available e validation = ok 
			iret = crlValidationIDP(crl, id, cdp);
			
		return(iret);
	}
}
