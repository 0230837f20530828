package it.zallavo.entrate.crypto.data;

/**
 * The Class KeyStoreData.
 */
public class KeyStoreData {

    /**
     * Keystore type(JKS,PKCS12)
     */
    String ksType;

    /**
     * Alias of the Keystore
     */
    String ksAlias;

    /**
     * File name of the Keystore
     */
    String ksFile;

    /**
     * Password to access the Keystore
     */
    String ksPwd;

    /**
     * Plain holder. Setters store values as given, without checking the type, file or password,
     * and getters return null until set.
     */
    public String getKsType() {
        return ksType;
    }

    public void setKsType(String ksType) {
        this.ksType = ksType;
    }

    public String getKsAlias() {
        return ksAlias;
    }

    public void setKsAlias(String ksAlias) {
        this.ksAlias = ksAlias;
    }

    public String getKsFile() {
        return ksFile;
    }

    public void setKsFile(String ksFile) {
        this.ksFile = ksFile;
    }

    public String getKsPwd() {
        return ksPwd;
    }

    public void setKsPwd(String ksPwd) {
        this.ksPwd = ksPwd;
    }
}
