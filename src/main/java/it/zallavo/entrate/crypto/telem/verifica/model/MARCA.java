package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;
import it.zallavo.entrate.crypto.telem.verifica.RisultatiVerificaMarca;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Certificate of a time-stamp authority: no format rules; the integrity check verifies the
 * signature of the time-stamp token with this certificate.
 */
public class MARCA extends Certificato {

	public MARCA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	public void Check(Risultati risultati) throws Exception {
		readInfo(risultati, cert);
		CTLog.log6("=========Fine verifica formale del certificato nella classe MARCA");
	}

	public boolean KUCheck(Risultati risultati) throws Exception {
		return true;
	}

	public String leggiIDSigner() {
		return "";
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
		risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(integra ? 0 : 400);
	}

	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
		verificaIntegrita(risultati);
	}

	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
		return;
	}
}
