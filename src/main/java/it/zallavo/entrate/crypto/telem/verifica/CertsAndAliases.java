/*
 * Pairs one alias string with one X509 certificate in a mutable holder, whose fields start as an
 * empty alias and a null certificate until the constructor or setters assign them.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import java.security.cert.X509Certificate;

/**
 * Classe che associa un alias a un certificato
 */
public class CertsAndAliases {
    String Alias = "";
    X509Certificate cert = null;

    /**
     * Stores both arguments as given, without checking either for null.
     */
    public CertsAndAliases(String alias, X509Certificate certificato) {
        Alias = alias;
        cert = certificato;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String alias) {
        Alias = alias;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }
}
