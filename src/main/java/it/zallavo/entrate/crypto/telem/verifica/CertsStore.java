package it.zallavo.entrate.crypto.telem.verifica;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

/**
 * Per-folder certstore that forwards to its own CertsStoreUtils. The static methods act on state
 * that does not depend on any instance.
 */
public class CertsStore {
    private String Cartella = "";

    private CertsStoreUtils certsStoreutils = null;


    public CertsStore(String dir) {
        Cartella = dir;
        // The utils object is bound to dir here. setCartella later changes only Cartella, not the
        // folder the utils object uses.
        certsStoreutils = new CertsStoreUtils(dir);
    }

    public IndexTable getIndex() {
        return certsStoreutils.getIndex();
    }

    public void setCartella(String dir) {
        Cartella = dir;
    }

    public String getCartella() {
        return Cartella;
    }

    public void setIndex(IndexTable index) {
        certsStoreutils.setIndex(index);
    }

    public static IndexTable getIndexCRL() {
        return CertsStoreUtils.getIndexCRL();
    }

    public static void setCartellaPolicy(String dir) {
    }

    public static void setIndexCipher(IndexTable index) {
        CertsStoreUtils.setIndexCipher(index);
    }

    public static IndexTable getIndexCipher() {
        return CertsStoreUtils.getIndexCipher();
    }

    /**
     * CertStorePool always calls init before loadCA.
     */
    public void init() throws Exception {
        certsStoreutils.init();
    }

    /**
     * Salva su file le CRL che sono state caricate in memoria RAM.
     */
    public static void saveCRL() {
        CertsStoreUtils.saveCRL();
    }

    /**
     * Ottiene dal pool il certstore della cartella indicata (in maiuscolo).
     *
     */
    public static CertsStore getInstance(String pol) throws Exception {
        CertsStore cs = null;
        // The folder is upper-cased before the lookup. Stores registered under mixed-case names
        // return null here.
        cs = CertStorePool.getCertStore(pol.toUpperCase());
        return cs;
    }

    public static int loadCRL() {
        return CertsStoreUtils.loadCRL();
    }

    public static int loadCipher() throws Exception {
        return CertsStoreUtils.loadCipher();
    }

    public static int loadFirma() throws Exception {
        return CertsStoreUtils.loadFirma();
    }

    public int loadCA(String password) throws Exception {
        return certsStoreutils.loadCA(password);
    }

    public boolean isIn(String id, String tipo) throws Exception {
        return certsStoreutils.isIn(id, tipo);
    }

    public int checkIntegrityOne(String hashDN) throws Exception {
        return certsStoreutils.checkIntegrityOne(hashDN, this);
    }

    public int checkIntegrityCartella() throws Exception {
        return certsStoreutils.checkIntegrityCartella();
    }

    public int recoverCARep() throws Exception {
        return certsStoreutils.recoverCARep();
    }

    /**
     * This is static, so the result does not depend on which store it is called through.
     */
    public static int checkIntegrityAll() throws Exception {
        return CertsStoreUtils.checkIntegrityAll();
    }

    public void Save(String tipo, String password) throws Exception {
        certsStoreutils.Save(tipo, password);
    }

    public int addFile(String filename, String tipo) throws Exception {
        return certsStoreutils.addFile(filename, tipo);
    }

    public int addAll(String dir, String tipo, Vector errori) throws Exception {
        return certsStoreutils.addAll(dir, tipo, errori);
    }

    /**
     * Metodo che cancella tutti i certificati contenuti nel path specificato.
     */
    public void removeAll(String path) {
        certsStoreutils.removeAll(path);
    }

    /**
     * Metodo che cancella dal certstore il certificato avente hashDN passato come parametro.
     *
     * @param hashDN
     * @param tipo
     */
    public int removeOne(String hashDN, String tipo) {
        return certsStoreutils.removeOne(hashDN, tipo);
    }

    /**
     * Recupera i certificati con l'identificativo, il tipo e lo stato specificati.
     *
     * @param hashDN
     * @param tipo
     * @param stato
     * @return restituiscono un ArrayList di X509Certificate
     * @throws Exception
     */
    public ArrayList<X509Certificate> getCertificate(String hashDN, String tipo, String stato) throws Exception {
        return certsStoreutils.getCertificate(hashDN, tipo, stato);
    }

    /**
     * Utilizzato per recuperare i certificati self signed.
     *
     * @param tipo
     * @return
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException {
        return certsStoreutils.getSelfSignedCertificates(tipo);
    }

    /**
     * Recupera il certificato contenuto nel file indicato.
     *
     * @param filename
     * @return
     * @throws Exception
     */
    public X509Certificate getCertificateByFilename(String filename) throws Exception {
        // This is static, so the lookup does not use this store's folder.
        return CertsStoreUtils.getCertificateByFilename(filename);
    }

    /**
     * addFile: Add a CA to the certstore.
     *
     * @param x509
     * @param tipo
     * @return
     * @throws Exception
     */
    public int addFile(X509Certificate x509, String tipo) throws Exception {
        return certsStoreutils.addFile(x509, tipo);
    }

}
