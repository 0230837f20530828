/*
 * Keeps an in-memory Hashtable from String keys to entry values and saves it to disk with Java
 * serialization, either plain (save/load) or with an RSA signature file beside it
 * (secureSave/secureLoad). The signing keys live in a static Vault that every instance shares, so
 * setSignKeys must run before secureSave or secureLoad. Reading back goes through openIndexStream,
 * which resolves only a fixed set of JDK classes, so a file that holds any other type fails to
 * load. The list methods print the entries whose first value element contains a search string, and
 * they expect each value to be an Object array with a String name at position 0 and a Date at
 * position 1.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 *         classe che gestisce una tabella di indici all'interno di un
 *         filesystem
 */

public class IndexTable {

    // Tabella hash in cui per ogni elemento della directory certificati,
    // si ha un insieme di attributi
    private java.util.Hashtable index = null;
    /**
     * Vault with the signing key pair, shared by all instances; it is created and opened by the
     * first setSignKeys call.
     */
    private static Vault _vault = null;
    /**
     * Static flag that limits vault creation to the first setSignKeys call in the process.
     */
    private static boolean opened = false;

    // Tipi ammessi nella lettura di un file di index
    private static final Set INDEX_TYPES = new HashSet(Arrays.asList(new String[] {
            "java.util.Hashtable", "java.lang.String", "java.util.Date",
            "[Ljava.lang.Object;", "[Ljava.lang.String;", "java.lang.Number",
            "java.lang.Integer", "java.lang.Long", "java.lang.Boolean" }));

    /**
     * Wraps a stream so that deserialization accepts only class names found in INDEX_TYPES;
     * anything else stops the read with InvalidClassException before the class is loaded.
     */
    private static ObjectInputStream openIndexStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            // The match is on the exact class name. Number is listed because the stream descriptor
            // of Integer or Long also carries its Number superclass, and that superclass is
            // resolved through this same hook.
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!INDEX_TYPES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "tipo non ammesso nell'index");
                return super.resolveClass(desc);
            }

            // Dynamic proxy classes are refused whatever interfaces they list.
            protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "tipo non ammesso nell'index");
            }
        };
    }

    /**
     * With capacity 250 and load factor 0.75, the table rehashes once it holds about 187 entries.
     */
    public IndexTable() {
        index = new java.util.Hashtable(250, 0.75f);
    }

    /**
     * Only the first call opens the PKCS12 store through the BC provider with the given password.
     * Later calls from any instance leave that vault in place and ignore their arguments.
     */
    public synchronized void setSignKeys(java.lang.String repos, java.lang.String pwd) throws Exception {
        if (!opened) {
            _vault = new Vault(repos, "PKCS12", "BC", null);
            _vault.Open(pwd);
            opened = true;
        }
    }

    /**
     * Counts the keys by walking the iterator, so the result equals the number of entries.
     */
    public int getSize() {
        Iterator keys = index.keySet().iterator();
        int count = 0;
        while (keys.hasNext()) {
            keys.next();
            count++;
        }
        return count;
    }

    /**
     * Returns the keys, not the values, as an iterator over the live key set of the table.
     */
    public Iterator getValues() {
        Iterator keys = index.keySet().iterator();
        return keys;
    }

    /**
     * Prints key, name, last update date and the third element of each entry whose name contains
     * da_cercare, then prints the match count.
     */
    public void list(java.lang.String da_cercare) {
        Iterator keys = index.keySet().iterator();
        // Elementi presenti nell'index
        int count = 0;
        // A null filter becomes the empty string, which matches every entry because indexOf("") is
        // 0.
        if (da_cercare == null)
            da_cercare = "";
        Object values[] = null;
        Object key = null;

        while (keys.hasNext()) {
            key = keys.next();
            values = getValue((String) key);
            // Case-insensitive substring test on the name: the filter "root" matches "GlobalRoot
            // CA".
            if (((String) values[0]).toLowerCase().indexOf(da_cercare.toLowerCase()) != -1) {
                CTLog.log4((String) key);
                CTLog.log4("            " + (String) values[0]); // Nome
                                                                 // certificato
                CTLog.log4("            " + (java.util.Date) values[1]); // Data
                                                                         // ultimo
                                                                         // aggiornamento
                CTLog.log4("            " + (String) values[2]);
                count++;
            }
        }
        CTLog.log4("");
        CTLog.log4("Presenti " + count + " elementi nello store dei certificati di CA");
        CTLog.log4(" che rispettano i criteri di ricerca: " + da_cercare);
        CTLog.log4("");

    }

    /**
     * Same filter as list, but it prints only the name and the date, so CRL entries need just two
     * elements.
     */
    public void listCRL(java.lang.String da_cercare) {
        Iterator keys = index.keySet().iterator();
        // Elementi presenti nell'index
        int count = 0;
        Object values[] = null;
        Object key = null;

        if (da_cercare == null)
            da_cercare = "";
        while (keys.hasNext()) {
            key = keys.next();
            values = getValue((String) key);
            if (((String) values[0]).toLowerCase().indexOf(da_cercare.toLowerCase()) != -1) {
                CTLog.log4((String) key);
                CTLog.log4("            " + values[0]); // Nomecrl
                CTLog.log4("            " + (java.util.Date) values[1]); // Data
                                                                         // ultimo
                                                                         // aggiornamento
                count++;
            }

        }
        CTLog.log4("");
        CTLog.log4("Presenti " + count + " elementi nello store deelle CRL");
        CTLog.log4(" che rispettano i criteri di ricerca");
        CTLog.log4("");
    }

    /**
     * Same filter as list. The third element is the string "1" for a preselected cipher
     * certificate, and any other string prints as not preselected.
     */
    public void listCipher(java.lang.String da_cercare) {
        Iterator keys = index.keySet().iterator();
        // Elementi presenti nell'index
        int count = 0;
        Object values[] = null;
        Object key = null;

        if (da_cercare == null)
            da_cercare = "";
        while (keys.hasNext()) {
            key = keys.next();
            values = getValue((String) key);
            if (((String) values[0]).toLowerCase().indexOf(da_cercare.toLowerCase()) != -1) {
                CTLog.log4((String) key);
                CTLog.log4("            " + (String) values[0]); // Nome
                                                                 // certificato
                CTLog.log4("            " + (java.util.Date) values[1]); // Data
                                                                         // ultimo
                                                                         // aggiornamento
                if (((String) values[2]).equals("1"))
                    CTLog.log4("            preselezionato");
                else
                    CTLog.log4("            non preselezionato");
                count++;
            }

        }
        CTLog.log4("");
        CTLog.log4("Presenti " + count + " elementi nello store dei certificati di CIFRA");
        CTLog.log4(" che rispettano i criteri di ricerca");
        CTLog.log4("");
    }

    /**
     * Stores the array under key and replaces any earlier value for that key.
     */
    public void addValues(String key, Object values[]) {
        index.put(key, values);
        index.size();
    }

    /**
     * Values stored this way are not Object arrays, so getValue and the list methods cannot read
     * them.
     */
    public void addValues(String key, String value) {
        index.put(key, value);
    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeValue(String key) {
        index.remove(key);

    }

    /**
     * Returns null for an unknown key. The array returned is the stored one, so changing its
     * elements changes the table.
     */
    public java.lang.Object[] getValue(String key) {

        Object values[] = (Object[]) index.get(key);
        return values;

    }

    /**
     * Overwrites filename with the serialized table. An IOException is printed and logged but not
     * rethrown, so the caller cannot tell that the save failed.
     */
    public void save(String filename) throws Exception {
        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            out = new ObjectOutputStream(fos);
            out.writeObject(index);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            CTLog.log1("Fallito aggiornamento degli index" + e.getMessage());
        } finally {
            if (out != null) {
                // Closing the ObjectOutputStream also closes fos, and the later close calls on
                // streams that are already closed have no effect.
                out.close();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Serializes the table to filename, reads the written bytes back, signs them with key 1 of the
     * vault and writes the signature to filename + ".sig".
     */
    public void secureSave(String filename, String password)
            throws Exception {

        FileOutputStream fos = null;
        FileOutputStream sigOs = null;
        ObjectOutputStream out = null;
        FileInputStream fis = null;
        try {
            int c = index.size();
            // When the table is empty, nothing is written and no signature is made, so any files
            // already on disk stay as they are.
            if (c > 0) {
                File fd = new File(filename);
                if (!fd.exists()) {
                    CTLog.log4("Il file " + filename + " non esiste. Il file sara' creato e aggiornato con " + c + " entries");
                }
                fos = new FileOutputStream(filename);
                out = new ObjectOutputStream(fos);
                out.writeObject(index);

                /* SEZIONE AGGIUNTA PER LA FIRMA */
                fis = new FileInputStream(fd);
                // The bytes read back from disk are what get signed, so secureLoad can check them
                // against the file contents.
                byte[] sensitivedata = CTUtil.getBytesFromIs(fis, 0);
                // ATTENZIONE
                // Bisogna leggere il file salvato per poter firmare il suo
                // contenuto

                if (_vault == null) {
                    // A missing vault raises a plain Exception. It is not an IOException, so it
                    // reaches the caller after the finally block closes the streams.
                    CTLog.log1("Chiavi di firma non impostate. Vault null");
                    throw new Exception("Chiavi di firma non impostate");
                }
                // RSA.setData must be given the key pair and the data before sign is called. Both
                // keys come from entry 1 of the vault.
                RSA.setData((RSAPrivateKey) _vault.getPrivateKey(1),
                        (RSAPublicKey) _vault.getPublicKey(1),
                        sensitivedata);
                byte[] signedData = RSA.sign((RSAPrivateKey) _vault.getPrivateKey(1));

                // The signature goes beside the data file with a ".sig" suffix, which is the name
                // secureLoad looks for.
                fd = new File(filename + ".sig");
                if (!fd.exists())
                    CTLog.log5("Il file " + filename + ".sig non esiste. Il file sara' creato e aggiornato");
                sigOs = new FileOutputStream(filename + ".sig");
                sigOs.write(signedData);
                /* FINE SEZIONE AGGIUNTA PER LA FIRMA */
            }
        } catch (IOException e) {
            // I/O failures are printed and swallowed here, so a partial write leaves no error for
            // the caller.
            e.printStackTrace();
        } finally {

            // Each close has its own try, so a failing close does not skip the ones after it.
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ignore) {
            }
            try {
                if (sigOs != null)
                    sigOs.close();
            } catch (Exception ignore) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignore) {
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Replaces the table with the one serialized in filename, without checking any signature.
     */
    public void load(String filename) throws Exception {

        File ind = new File(filename);
        if (!ind.exists())
            throw new Exception("Il file " + filename + " non esiste");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            ObjectInputStream in = openIndexStream(fis);
            // The table is replaced only if the whole read succeeds. Any failure, including a
            // class outside INDEX_TYPES, becomes a generic exception that names the file.
            index = (Hashtable) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Errore di caricamento di " + filename);
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    /**
     * Loads the signed index of folder cartella and returns 0 on success. It returns 1 when the
     * .sig or index file is missing, the signature does not verify, or the data cannot be
     * deserialized. In all failure cases the current table is left unchanged.
     */
    public int secureLoad(String cartella, String password) throws Exception {

        System.getProperty("user.dir");
        // For cartella "X", the code reads PAR_CERTSSTORE + "/CA/X/index" and its signature from
        // ".../CA/X/index.sig".
        String indice = parameters.PAR_CERTSSTORE + "/CA/" + cartella + "/index";
        File signed = new File(indice + ".sig");
        File ind = null;
        FileInputStream signedIn = null;
        FileInputStream dataIn = null;
        int ret = 0;
        if (signed.exists()) {
            ind = new File(indice);
            if (ind.exists()) {
                signedIn = new FileInputStream(signed);
                byte[] signedData = CTUtil.getBytesFromIs(signedIn, 0);
                dataIn = new FileInputStream(ind);
                byte[] sensitivedata = CTUtil.getBytesFromIs(dataIn, 0);
                signedIn.close();
                dataIn.close();

                /* SEZIONE AGGIUNTA PER LA VERIFICA DELLFIRMA */

                RSA.setData((RSAPrivateKey) _vault.getPrivateKey(1),
                        (RSAPublicKey) _vault.getPublicKey(1),
                        sensitivedata);
                // Checks the stored signature against the full contents of the index file, using
                // the vault keys set on the line above.
                boolean res = RSA.verify(signedData, sensitivedata);
                if (!res) {
                    CTLog.log1("Il file " + indice + " non e' integro");
                    return 1;
                }
                // The table is rebuilt from the same in-memory bytes that passed verification, not
                // from a second read of the file.
                byte[] indexdata = sensitivedata;

                /* FINE SEZIONE AGGIUNTA PER LA VERIFICA DELLFIRMA */

                ByteArrayInputStream bis = new ByteArrayInputStream(indexdata);
                ByteArrayInputStream fis1 = bis;

                try {
                    ObjectInputStream oin = openIndexStream(fis1);
                    // A parse failure, including a rejected class, is logged and returns 1 with
                    // the previous table kept.
                    index = (Hashtable) oin.readObject();
                    oin.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    CTLog.log1("ERRORE di lettura in memoria di " + indice);
                    return 1;
                }

            } else {
                CTLog.log5("Il file " + indice + " non e' presente");
                ret = 1;
            }
        } else {
            CTLog.log5("Il file " + indice + ".sig non e' presente");
            ret = 1;
        }
        // The streams were already closed on the success path. This block only tidies up, and
        // closing them again does no harm.
        try {
            if (signedIn != null)
                signedIn.close();
            if (dataIn != null)
                dataIn.close();
        } catch (Exception a) {
        }
        return ret;

    }

}
