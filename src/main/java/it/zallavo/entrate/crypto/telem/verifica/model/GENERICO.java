/*
 * A generic signer certificate model built on Certificato. Its formal check marks the CAdES format
 * as passed, its key-usage check returns true, and the signer identifier is the first
 * slash-separated CN field. The remaining error and format methods delegate to Certificato and
 * return its results unchanged.
 */
package it.zallavo.entrate.crypto.telem.verifica.model;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.CertificateParse;
import it.zallavo.entrate.crypto.telem.verifica.Certificato;
import it.zallavo.entrate.crypto.telem.verifica.Risultati;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class GENERICO extends Certificato {

	public GENERICO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * Sets the CAdES check and code to 0 without inspecting the signature.
	 */
	public void Check(Risultati risultati) throws Exception {

		risultati.getVerifyChecks().setIsCadesCodeCheck(0);
		risultati.getVerifyChecks().setIsCadesCheck(0);
		CTLog.log6("=========Fine verifica formale del certificato di " + getClass().getSimpleName());

	}

	public boolean KUCheck(Risultati risultati) throws Exception {
		boolean cert_firma = true;

		return cert_firma;
	}

	/**
	 * Returns the CN text before the first slash, or "" when there is no slash or the slash comes
	 * first; for example, "ABC/DEF" gives "ABC".
	 */
	public String leggiIDSigner() {

		String classe = getClass().getName();
		int ind = classe.lastIndexOf('.');
		if (ind > 0) {
			classe = classe.substring(ind + 1);
		}

		int sep = 0;
		String codf = null;

		String DN = cert.getSubjectDN().toString();


		String CF = CertificateParse.getPartFromDN(DN, "cn");


		sep = CF.indexOf('/');
		if (sep > 0) {
			codf = CF.substring(0, sep);
		}
		
		if (codf == null || codf.equals("")){
			return "";
		}
		
		return codf;
	}


	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getCertificateFormatErrors(risultati);

		return v;

	}

	public Vector[] getErrors(Risultati risultati) throws Exception {
		return super.getErrors(risultati);
	}

	public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		Vector[] v = super.getFormatErrors(risultati);

		return v;

	}

	public void verificaFormato(Risultati risultati, Date data) throws Exception {
		super.verificaFormato(risultati, data);

	}

	/**
	 * Forwards to the single-argument verificaIntegrita, so the date is not passed on.
	 */
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
		verificaIntegrita(risultati);

	}

}
