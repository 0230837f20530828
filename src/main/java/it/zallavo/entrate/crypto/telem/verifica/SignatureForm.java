package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Enumera i possibili formati di firma <br>
 * XAdES, <br>
 * CAdES,<br>
 *  PAdES, <br>
 * PKCS7.
 * 
 * 
 */
public enum SignatureForm {
	/**
	 * ordinal() follows this order, so inserting or reordering constants changes it.
	 */
	XAdES, CAdES, PAdES, PKCS7, FORMATOVECCHIO, FORMATOEIDAS, FORMATONUOVO
}
