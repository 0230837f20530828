package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerificaMarca;
import it.zallavo.entrate.crypto.telem.verifica.parameters;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Certificate of a time-stamp authority: no format rules, as CERTIFICATOBASE; the integrity check
 * verifies the signature of the time-stamp token with this certificate.
 */
public class MARCA extends CERTIFICATOBASE {

	public MARCA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * Firma della marca verificata con il certificato della TSA: 0/0 se integra, altrimenti 1/400.
	 */
	public void verificaIntegrita(Risultati risultati) throws Exception {
		if (!(risultati instanceof RisultatiVerificaMarca)) {
			super.verificaIntegrita(risultati);
			return;
		}
		boolean integra = false;
		try {
			integra = ((RisultatiVerificaMarca) risultati).getTsToken()
					.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
		} catch (Exception e) {
			CTLog.log3("ERRORE durante la verifica della firma della marca: " + e.getMessage());
		}
		risultati.getVerifyChecks().setSignatureIntegrityCheck(integra ? 0 : 1);
		risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(integra ? 0 : parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
	}
}
