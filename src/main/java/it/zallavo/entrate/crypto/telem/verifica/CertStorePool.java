package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Classe che carica i certstore specificati nel file di properties passato come
 * parametro.Gestisce quindi un elenco di certstore con relative tabelle di
 * associazione.
 */
public class CertStorePool {

    /**
     * Variabile impostata a true se la classe e' gia' stata inizializzata
     */
    static boolean loaded = false;

    /**
     * variabile che mantiene l'istanza della classe CertsStorePool (SINGLETON).
     */
    private static final CertStorePool INSTANCE = new CertStorePool();

    /**
     * Costruttore (Vuoto).
     */
    public CertStorePool() {
        // Empty
    }

    /**
     * Maps each certstore folder, spelled exactly as it was loaded, to its CertsStore.
     * CertsStore.getInstance looks keys up in upper case, so only folders registered in upper case
     * are found that way.
     */
    private static Hashtable certstores_dirs = new Hashtable();

    /**
     * Holds the same CertsStore objects that addCertstore2 puts in certstores_dirs. addCertStore
     * updates only the map, so the two collections can hold different stores.
     */
    static private HashSet certstores = new HashSet();

    /**
     * Maps a policy name, spelled as in the properties file, to an Object[] whose elements are
     * String[2] {tipo, cartella}. It is filled by load.
     */
    private static Hashtable tabella = new Hashtable();

    /**
     * Metodo che restituisce l'istanza della classe controller.
     *
     * @return
     */
    public static CertStorePool getInstance() {
        return INSTANCE;
    }

    /**
     * Metodo che restituisce un iteratore sui nomi delle policy caricate.
     *
     * @return
     */
    public static Iterator getAssociazioni() {
        // The iterator reads the live key set. Running load while iterating can make it throw
        // ConcurrentModificationException.
        Iterator iterator = tabella.keySet().iterator();
        return iterator;
    }

    /**
     * Metodo che restituisce il numero di associazioni.
     *
     * @return
     */
    public static int getNumAssociazioni() {
        int count = tabella.size();
        return count;
    }

    /**
     * Metodo che restituisce le cartelle dei CertStore caricati.
     *
     * @return
     */
    public static Set getcertstores_dirs() {
        // This is a live view of the map keys, not a copy. Removing a key through it also removes
        // the store from the pool.
        Set keys = certstores_dirs.keySet();
        return keys;
    }

    /**
     * Restituisce la lista dei CertStore caricati
     *
     * @return lista dei CertStore caricati
     */
    public static HashSet getCertstores() {
        // The caller gets the pool's own set, not a copy.
        return certstores;
    }

    /**
     * Restituisce un riferimento al CertsStore cercato in funzione di indice
     *
     * @param indice
     * @return riferimento a CertsStore
     */
    public static CertsStore getCertStore(String indice) {
        CertsStore certstore = (CertsStore) certstores_dirs.get(indice);
        return certstore;
    }

    /**
     * Restituisce un array di elementi String[2]: tipo di certificato e cartella
     * del certstore della policy indicata.
     *
     * @param ass
     * @return
     * @throws Exception
     */
    public static Object[] getAssociazione(String ass) throws Exception {
        Object[] associazione = null;
        // Returns null when no policy was loaded under exactly this name, since the lookup is
        // case-sensitive.
        associazione = (Object[]) tabella.get(ass);
        return associazione;
    }

    /**
     * Scrive nel log le cartelle dei certstore dell'associazione indicata.
     *
     * @param indice
     * @return null
     * @throws Exception
     */
    public static String[] getCartelle(String indice) throws Exception { // $JL-USED-AN$
        // The result is always null. The folders are only written to the log.
        Object[] associazione = getAssociazione(indice);
        String[] cartelle = null;
        if (associazione != null) {
            for (int i = 0; i < associazione.length; i++) {
                CTLog.log3(((String[]) associazione[i])[1]); // $JL-SYNC$ $JL-STATE$
            }
        }
        return cartelle;
    }

    /**
     * @param cartella
     * @param password
     * @throws Exception
     */
    public static void addCertstore(
            String cartella,
            String password) throws Exception {
        String rootdirname = "";
        // A trailing separator marks a root folder under PAR_CERTSSTORE/CA. The root becomes a
        // certstore, and so does each direct subfolder. For example, "CA1/" with subfolder "x"
        // loads "CA1/" and "CA1/x".
        if (cartella.endsWith("/") || cartella.endsWith("\\")) {
            rootdirname = parameters.PAR_CERTSSTORE + "/CA/" + cartella;
            FileFilter directoryFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };

            // listFiles returns null when the path is missing or is not a directory. In that case
            // nothing is loaded, not even the root.
            File[] directories = new File(rootdirname).listFiles(directoryFilter);
            if (directories == null) {
                CTLog.log3("Cartella " + cartella + " menzionata nel file Policy.properties non presente");
                return;
            }
            // The root is loaded before its subfolders. Subfolder names are built as cartella plus
            // the name, with no separator added, because cartella already ends with one.
            addCertstore2(cartella, password);
            int dim = directories.length;
            String nomesubcartella = "";
            if (dim > 0) {
                for (int i = 0; i < dim; i++) {
                    nomesubcartella = cartella + directories[i].getName();
                    addCertstore2(nomesubcartella, password);
                }
            }
        } else {
            addCertstore2(cartella, password);
        }
    }

    /*
     * Metodo che aggiunge al pool un certstore avente i certificati nella cartella passata in input.
     */
    /**
     * @param cartella
     * @param password
     * @throws Exception
     */
    public static CertsStore addCertstore2(
            String cartella,
            String password) throws Exception {
        CertsStore certstore;
        // init and loadCA run even when the folder is already pooled. The newly built instance
        // replaces the pooled one and is returned.
        certstore = new CertsStore(cartella);
        certstore.init();
        certstore.loadCA(password);
        // A later load of the same folder, as a reload, replaces the pooled store.
        if (!certstores_dirs.containsKey(cartella)) {
            CTLog.log5("Caricato certstore " + cartella); // $JL-SYNC$
            certstores_dirs.put(cartella, certstore);
            certstores.add(certstore);
        } else {
            certstores.remove(certstores_dirs.put(cartella, certstore));
            certstores.add(certstore);
        }
        return certstore;
    }

    /**
     * Metodo che cancella il certstore relativo alla cartella indicata.
     *
     * @param cartella
     * @return
     * @throws Exception
     */
    public static boolean deleteCertstore(String cartella) throws Exception {
        if (certstores_dirs.containsKey(cartella)) {
            CertsStore cs = getCertStore(cartella);
            // This removes the entry only if it still maps to cs, which was just read from the
            // map.
            certstores_dirs.remove(cartella, cs);
            certstores.remove(cs);
            return true;
        } else {
            return false;
        }
    }

    /**
     * <pre>Metodo che carica una policy e nel caso si tratti di una policy innestata la esegue ricorsivamente.
     * Le policy possono entare a cascata. </pre>
     *
     * @param p
     * @param password
     * @param pol
     * @param inner_policy
     * @param hash
     * @throws Exception
     */
    public static void loadPolicy(
            Properties p,
            String password,
            String pol,
            String inner_policy,
            HashSet<String[]> hash) throws Exception {
        String token = ""; //$NON-NLS-1$
        StringTokenizer st = null; // $JL-GENERIC$

        //Se pol si riferisce ad una policy innestata allora inner_policy e' diverso da "".
        if (inner_policy.equals("")) {
            // At top level the policy's own key is read. For a nested reference, the referenced
            // key is read instead.
            token = p.getProperty(pol);
        } else {
            token = p.getProperty(inner_policy);
        }
        if (token != null) {

            /**
             * Leggo le associazioni della policy, separate da ';', nel formato tipo,cartella.
             */
            st = new StringTokenizer(token, ";"); // $JL-SYNC$
            int count = st.countTokens();
            String tipo = ""; //$NON-NLS-1$
            String store = ""; //$NON-NLS-1$
            String elem = ""; //$NON-NLS-1$
            StringTokenizer st2 = null; // $JL-GENERIC$
            String[] arr = null; // $JL-GENERIC$
            for (int i = 0; i < count; i++) {
                elem = st.nextToken();
                // An element starting with "VER_" names another property, whose pairs are expanded
                // into the same set. These references must not form a cycle, because each one
                // recurses.
                if (!elem.startsWith("VER_")) {
                    st2 = new StringTokenizer(elem, ","); // $JL-SYNC$
                    // An element without a comma makes the second nextToken throw
                    // NoSuchElementException. Any fields after the second are ignored.
                    tipo = st2.nextToken();
                    store = st2.nextToken();
                    arr = new String[2];
                    arr[0] = tipo;
                    arr[1] = store;
                    addCertstore(store, password);
                    // String[] uses identity equality, so duplicate pairs are all kept. Iteration
                    // order is not the file order.
                    hash.add(arr);
                } else {
                    loadPolicy(p, password, pol, elem, hash);
                }
            }//end for
        } else {
            // Top-level keys come from the file itself, so only an unresolved "VER_" reference
            // reaches this point.
            CTLog.log3("Non e' stato possibile risolvere la policy " + inner_policy); //$NON-NLS-1$ // $JL-SYNC$
        }
    }//end loadPolicy

    public static void load(
            String password,
            String properties,
            boolean reload) throws Exception {
        load(password, properties, null, reload);
    }

    /**
     * <pre>Metodo che carica tutti i certsstore specificati nella policy [properties].
     * I certstore possono contenere certificati relativi alla segnatura o alla marca:
     * per questo la prima lista ha elementi del tipo verifica,segnatura<>...
     * </pre>
     *
     * @param password
     * @param properties
     * @param tipo_policy
     * @param reload      True->ricarica a prescindere tutti i certstore indipendentemente che
     *                    siano stati gia' caricati
     * @throws Exception
     */
    public static void load(
            String password,
            String properties,
            String tipo_policy,
            boolean reload) throws Exception {
        /**
         * flag reload assume valore true nel caso si forzi la rilettura della policy
         */
        boolean rileggi = false;
        // Setting reload forces a reread. Otherwise the file is read only once per class load.
        if (reload) {
            rileggi = true;
        } else {
            /**
             * Se le policy non sono state ancora caricate le carico.
             */
            rileggi = !loaded;
        }

        if (rileggi) {
            InputStream is = null;
            InputStream is2 = null;

            Properties p2 = System.getProperties();
            System.setProperties(p2);
            Properties p = new Properties();
            try {

                try {
                    /**
                     * Provo a caricare il file di properties dal CLASSPATH
                     */
                    is = new CertStorePool().getClass().getClassLoader().getResourceAsStream(properties); // $JL-GENERIC$
                    p.load(is);
                    is.close();
                } catch (Exception e) {
                    /**
                     * Ora provo a caricarlo dal path specificato
                     */
                    is2 = new FileInputStream(new File(properties));
                    p.load(is2);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // Empty
                    }
                }
                if (is2 != null) {
                    try {
                        is2.close();
                    } catch (Exception e) {
                        // Empty
                    }
                }
            }
            // The flag is set once the file is read. If reading fails, a later call retries.
            loaded = true;

            /**
             * In entry ho tutte le associazioni
             */
            Enumeration entry = p.keys();
            HashSet hash = null; // $JL-GENERIC$
            String pol_tmp = "";
            Object[] policies = null;
            // Properties keys come back in no defined order.
            while (entry.hasMoreElements()) {
                boolean add = false;
                pol_tmp = (String) entry.nextElement(); // $JL-GENERIC$
                // A null tipo_policy loads every policy. Otherwise only the key equal to it,
                // ignoring case, is loaded.
                if (tipo_policy == null) {
                    add = true;
                } else if (pol_tmp.toLowerCase().equals(tipo_policy.toLowerCase())) {
                    add = true;
                } else {
                    add = false;
                }
                if (add) {
                    hash = new HashSet();
                    loadPolicy(p, password, pol_tmp, "", hash);
                    policies = hash.toArray();
                    // Replaces any earlier entry with the same name. Entries for policies absent
                    // from a reread file stay in the table.
                    tabella.put(pol_tmp, policies);
                }
            }
            // CRLs are loaded only after all CA stores of the selected policies.
            CertsStore.loadCRL();
            print();
        }
    }

    /**
     * Aggiunge al pool di certstores un certstore posizionato nella dir dir.
     *
     * @param dir
     * @return
     * @throws Exception
     */
    public static CertsStore addCertStore(String dir, String password) throws Exception {
        // Unlike addCertstore2, this replaces an existing entry for the folder and does not add
        // the store to certstores.
        CertsStore certstore = null;
        certstore = new CertsStore(dir);
        certstore.init();
        certstore.loadCA(password);
        certstores_dirs.put(dir, certstore);
        return certstore;
    }

    /**
     * Stampa le policy caricate all'interno delle tabelle hash.
     *
     * @throws Exception
     */
    public static void print() throws Exception {
        Iterator it = getAssociazioni();
        String pol_tmp = null; //$NON-NLS-1$
        Object[] arr = null; // $JL-GENERIC$
        int count = 0;
        CTLog.log3("********Policy file********");  // $JL-SYNC$
        while (it.hasNext()) {
            pol_tmp = (String) it.next();
            pol_tmp = pol_tmp + "=";
            // The "=" that was just appended is stripped again to get the original key back.
            arr = getAssociazione(pol_tmp.substring(0, pol_tmp.length() - 1));
            count = arr.length;
            StringBuilder builder = new StringBuilder();
            builder.append(pol_tmp);
            for (int i = 0; i < count; i++) {
                // ";" separates pairs, with none after the last. For example, pairs {A,X} and
                // {B,Y} under P print "P=A,X;B,Y", in HashSet order.
                if (i == (count - 1)) {
                    builder.append(((String[]) arr[i])[0]);
                    builder.append(",");
                    builder.append(((String[]) arr[i])[1]);
                } else {
                    builder.append(((String[]) arr[i])[0]);
                    builder.append(",");
                    builder.append(((String[]) arr[i])[1]);
                    builder.append(";");
                }
            }//end for
            CTLog.log3(builder.toString()); // $JL-SYNC$
        }
    }

    /**
     * Effettua il check di integrita' su tutti i certstore, per segnatura e marca.
     *
     * @return
     * @throws Exception
     */
    public int checkIntegrityAll() throws Exception {
        int iret = 0;
        Object[] ass = null;
        // Both PAR_POLICY_FIRMA and PAR_POLICY_MARCA must be loaded. A missing one gives null, and
        // ass.length then throws NullPointerException.
        ass = getAssociazione(parameters.PAR_POLICY_FIRMA);
        int len = ass.length;
        for (int i = 0; i < len; i++) {
            // The returned value comes from the last call made, or is 0 when both lists are empty.
            iret = CertsStore.checkIntegrityAll();
        }
        /** Faccio lo stesso per tipo=marca */
        ass = getAssociazione(parameters.PAR_POLICY_MARCA);
        len = ass.length;
        for (int i = 0; i < len; i++) {
            iret = CertsStore.checkIntegrityAll();
        }
        return iret;
    }
}
