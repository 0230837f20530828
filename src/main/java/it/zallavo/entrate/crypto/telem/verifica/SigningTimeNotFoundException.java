package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Eccezione di inesistenza di signingtime nella firma.
 * 
 */
public class SigningTimeNotFoundException extends Exception {

	private Exception hiddenException_ = null;

	String errore="";
	
	/**
	 * Inizializza l'eccezione con messaggio di errore ed eccezione originaria
	 */
	public SigningTimeNotFoundException(String error, Exception excp) {
		// The original exception is kept only in hiddenException_. It is not passed to super, so
		// getCause() stays null.
		super(error);
		errore=error;
		hiddenException_ = excp;
	}
	
	/**
	 * Inizializza l'eccezione con messaggio di errore
	 */
	public SigningTimeNotFoundException(String error) {
		// With this constructor hiddenException_ stays null.
		super(error);
		errore=error;
	}
	
	

	public Exception getHiddenException() {
		return hiddenException_;
	}
}
