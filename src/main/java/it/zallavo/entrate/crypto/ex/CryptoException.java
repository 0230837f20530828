package it.zallavo.entrate.crypto.ex;

/**
 * Errore di configurazione o di elaborazione della libreria crittografica.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
