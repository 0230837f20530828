package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Risposta OCSP non valida.
 */
public class OCSPValidationException extends Exception {

	private static final long serialVersionUID = 1L;
}
