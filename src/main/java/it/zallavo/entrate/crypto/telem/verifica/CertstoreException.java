/*
 * Checked exception for certificate-store failures, keeping its message in both the superclass and
 * a package-visible field.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class CertstoreException extends Exception {
    
    
    String errore = "";
    /**
     * Costruttore <br>
     *
     */
    
    public CertstoreException(String error) {
        super(error);
        
        errore = error;
    }
    
}
