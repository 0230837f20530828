package it.zallavo.entrate.crypto.data;

/**
 * The Class X509Data: parameters of a generated certificate.
 */
public class X509Data {

    /**
     * Key algorithm (default RSA)
     */
    String keyAlgo;

    /**
     * Signature algorithm (default SHA256withRSA)
     */
    String signAlgo;

    /**
     * File name of the PEM certificate written
     */
    String certificateFile;

    /**
     * Issuer DN, also the subject of a root certificate
     */
    String certificateIssuer;

    public String getKeyAlgo() {
        return keyAlgo;
    }

    public void setKeyAlgo(String keyAlgo) {
        this.keyAlgo = keyAlgo;
    }

    public String getSignAlgo() {
        return signAlgo;
    }

    public void setSignAlgo(String signAlgo) {
        this.signAlgo = signAlgo;
    }

    public String getCertificateFile() {
        return certificateFile;
    }

    public void setCertificateFile(String certificateFile) {
        this.certificateFile = certificateFile;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }

    public void setCertificateIssuer(String certificateIssuer) {
        this.certificateIssuer = certificateIssuer;
    }
}
