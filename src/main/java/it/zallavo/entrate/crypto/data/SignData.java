package it.zallavo.entrate.crypto.data;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The Class SignData used to sign.
 */
public class SignData {

    /**
     * The signing certificate.
     */
    private X509Certificate signingCertificate;
    /**
     * The signing key.
     */
    private PrivateKey signingKey;

    /**
     * Instantiates a new sign data.
     */
    public SignData() {
        // Leaves the certificate and key null, so both getters return null until the setters are
        // called.
        super();
    }

    /**
     * Instantiates a new sign data.
     *
     * @param signingCertificate
     * @param signingKey
     */
    public SignData(X509Certificate signingCertificate,
                    PrivateKey signingKey) {
        super();
        // Both are stored as given. Nothing checks that the key belongs to the certificate.
        this.signingCertificate = signingCertificate;
        this.signingKey = signingKey;
    }

    /**
     * Gets the signing certificate.
     *
     * @return the signingCertificate
     */
    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    /**
     * Sets the signing certificate.
     *
     * @param signingCertificate the signingCertificate to set
     */
    public void setSigningCertificate(X509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    /**
     * Gets the signing key.
     *
     * @return the signingKey
     */
    public PrivateKey getSigningKey() {
        return signingKey;
    }

    /**
     * Sets the signing key.
     *
     * @param signingKey the signingKey to set
     */
    public void setSigningKey(PrivateKey signingKey) {
        this.signingKey = signingKey;
    }

}
