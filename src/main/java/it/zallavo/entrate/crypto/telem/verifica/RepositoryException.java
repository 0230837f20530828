/*
 * Checked exception carrying a numeric reason code, normally one of the constants below, beside
 * its message; getMessage returns the constructor's text and getCode the code, which is not
 * checked against the constants.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class RepositoryException extends Exception {


	private int code = 0;
	private String msg ="";

	public static final int CERTIFICATE_NOT_FOUND=0;
	public static final int REPOSITORY_NOT_FOUND=1;
	public static final int REPOSITORY_NOT_READABLE=2;
	public static final int REPOSITORY_PASSWORD_OR_FORMAT_INCORRECT=3;
	public static final int MULTIPLE_CERTIFICATE_NOT_FOUND=4;
	public static final int REPOSITORY_NOT_SET=5;
	public static final int PROVIDER_NOT_SET=6;

	public RepositoryException(String error,int code) {
		super(error);
		this.code  = code;
		msg = error;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return msg;
	}


}
