package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Manages one certstore under parameters.PAR_CERTSSTORE. The CA index belongs to each instance and
 * is tied to the folder CA/Cartella. The cipher, signature and CRL indexes are static, so every
 * instance shares them and a load in one instance replaces them for all.
 */
public class CertsStoreUtils {
    
    /**
     * Stays null until loadCA or setIndex runs. Instance methods that use it directly assume one
     * of them ran first.
     */
    private  IndexTable index = null;
    private static IndexTable indexcifra = null;
    private static IndexTable indexcrl = null;
    private static IndexTable indexfirma =null;
    private String Cartella ="";
    
    /**
     * Costruttore <br>
     *
     */ 
    public CertsStoreUtils(String dir) {
       Cartella = dir;
    }
    
    public IndexTable getIndex(){
       return index;
    }
    
   public void setIndex(IndexTable ind){
      index = ind;
   }
    
    public static IndexTable getIndexCRL(){
        return indexcrl;   
    }     
    
    public static void setIndexCRL(IndexTable index){
        indexcrl =index;
    }
    
    public static void setIndexCipher(IndexTable ind)
    {
        indexcifra=ind;
    }
    
    public static void setIndexFirma(IndexTable ind)
    {
        indexfirma=ind;
    }
    
    public static IndexTable getIndexCipher()
    {
        return indexcifra;
    }
    
    public static IndexTable getIndexFirma()
    {
        return indexfirma;
    }
    
    public void init() throws Exception
    {
        String rootdirname;
        
        // Cartella may end with a separator. For example, "X/" gives PAR_CERTSSTORE/CA/X/, and
        // File treats that the same as without the slash.
        rootdirname = parameters.PAR_CERTSSTORE + "/CA/"+Cartella;
        
        /** crea se necessario la sotto cartella */
        File f = new File(rootdirname);
        if (!f.exists() ) {
            CTLog.log3("ATTENZIONE - Certstore: "+parameters.PAR_CERTSSTORE+ "/CA/"+Cartella+" non esiste. La cartella sara' creata");
            // mkdirs also creates PAR_CERTSSTORE and CA when they are missing. Its result is not
            // checked, so init still returns normally if creation fails.
            f.mkdirs();
        }
    }
    
    
    public static void saveCRL() {
        // Does nothing when loadCRL has not run. Save errors are only printed and never reach the
        // caller.
        if (indexcrl != null) {
            try {
                indexcrl.save(parameters.PAR_CERTSSTORE+"/indexcrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * carica CRL <br>
     */
    
    public static int loadCRL() {
        // The table is replaced before loading. After a missing file or a failed load, indexcrl is
        // an empty table, never null. Only a load exception makes the method return 1.
        indexcrl = new IndexTable();
        int ret = 0;
        try {

            File f = new File(parameters.PAR_CERTSSTORE+"/indexcrl");
            if (f.exists()) {
                indexcrl.load(parameters.PAR_CERTSSTORE+"/indexcrl");
            }
        } catch (Exception e) {
            ret = 1;
        }
        return ret;
        
    }
    
    /**
     * carica l'indice per la cifra (INDEXCIPHER) <br>
     */
    
    public static int loadCipher() throws Exception
    {
        int ret = 0;
        // Replaced up front like the CRL index. An unset path or a missing indexcipher file only
        // logs and still returns 0 with an empty table.
        indexcifra = new IndexTable();
    
        try {
            if(parameters.PAR_CERTSSTORE != null && !parameters.PAR_CERTSSTORE.equals(""))
            {    
            //  inserisco nella tabella tutti i certificati contenuti nel certstore cifratura  
                File f = new File(parameters.PAR_CERTSSTORE+"/indexcipher");
                if (f.exists()) {
                    indexcifra.load(parameters.PAR_CERTSSTORE+"/indexcipher");
                }
                else
                {
                    CTLog.log1("Il file "+parameters.PAR_CERTSSTORE+"/indexcipher  non esiste");
                }
            }
            else
            {
                CTLog.log1("Il path del certstore non e' stato impostato");
            }    
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        return ret;
    }
    
   
    
    /**
     * carica l'indice per la firma (INDEXFIRMA) <br>
     */
    
    public static int loadFirma() throws Exception
    {  int ret = 0;
        // Same contract as loadCipher: an empty table and a return of 0 unless the load itself
        // throws.
        indexfirma = new IndexTable();
    
        try {
            if(parameters.PAR_CERTSSTORE != null && !parameters.PAR_CERTSSTORE.equals(""))
            {    
            //  inserisco nella tabella tutti i certificati contenuti nel certstore firma  
                File f = new File(parameters.PAR_CERTSSTORE+"/indexfirma");
                if (f.exists()) {
                    indexfirma.load(parameters.PAR_CERTSSTORE+"/indexfirma");
                }
                else
                {
                    CTLog.log1("Il file "+parameters.PAR_CERTSSTORE+"/indexfirma  non esiste");
                }    
            }
            else
            {
                CTLog.log1("Il path del certstore non e' stato impostato");
            } 
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * carica la tabella firmata contenuta negli indici <br>
     * @param password password di firma
   
     */
    
    public int loadCA(String password) throws Exception
    {
        // The index is reset even when password is null. In that case nothing is loaded, the
        // parameters are not checked, and the method returns 0.
        index = new IndexTable();
        int ret = 0;
        
        if (password != null) {
            //  inserisco nella tabella tutti i certificati contenuti nel certstore della CA
            if (parameters.PAR_CERTSSTORE == null || parameters.PAR_CERTSSTORE.equals("")) {
                throw new  Exception("Il parametro CERTSTORE non e' impostato");
            }
            
            if (parameters.PAR_CERTSTOREKEY == null || parameters.PAR_CERTSTOREKEY.equals("")) {
                throw new  Exception("Il parametro CERTSTOREKEY non e' impostato");
            }

            // The sign keys are set before secureLoad. If they cannot be opened, the original
            // cause is only printed, and the caller gets a generic Exception naming the key file.
            try {
                index.setSignKeys(parameters.PAR_CERTSTOREKEY, password);
            }

            catch(Exception e) {
                e.printStackTrace();
                throw new Exception("Errore di apertura di "+parameters.PAR_CERTSTOREKEY);
            }
                        
            // The return code is whatever secureLoad reports for Cartella.
            ret = index.secureLoad(Cartella, password);
        }
        return ret;
    }
    
    /**
     * Controlla l'integrita' di un certificato. <br>
     * Viene verificato se la tabella HASH e' manomessa e se l'hashcode memorizzato corrisponde
     * al calcolo dell'hashcode sul file
     * @return <code>0</code> se la tabella e' integra <CODE>1</CODE> se fallisce il controllo di integrita'
     * @param nomecafile nome del certificato
     * @param cs certstore di riferimento
     * @exception Exception eccezioni varie
     */
    
    public int checkIntegrityOne(String nomecafile, CertsStore cs) throws Exception {
        Object[] value = null;
        String hexcert = null;
        
        
        // Checks against the index of the given store cs, not this instance's own index.
        IndexTable index = cs.getIndex();
        
        if (index == null) {
            CTLog.log1("ERRORE GRAVE: LA HASHTABLE NON E' INIZIALIZZATA");
            CTLog.log6("=========Eseguito il controllo sulla manomissione del Cerstore " +cs.getCartella()+ " per il certificato " +nomecafile);
            return 1;
        }
        
        // Returns 1 in four cases: the index is null, the key is absent, the .cer file cannot be
        // read, or the stored hash differs.
        value = index.getValue(nomecafile);
        if (value == null) {
            index.list("");
            index.getValues();
            int size = index.getSize();
            CTLog.log3("Index size of "+parameters.PAR_CERTSSTORE + "/CA/"+cs.getCartella()+" is "+size);
            CTLog.log3("Controllo integrita' fallito: il certificato di CA " + nomecafile + " non e' presente nel file index");
            return 1;
        }
        
        
        String nomefile = parameters.PAR_CERTSSTORE+"/CA/"+cs.getCartella()+"/"+nomecafile + ".cer";
        X509Certificate x509 = CertificateUtils.makeX509Cert(nomefile);
        boolean stop = false;
        
        if (x509 != null) {
            byte[]certarr = x509.getEncoded();
            // value[2] is expected to hold the unique id built from the SHA-1 of the encoded
            // certificate, as addFile stores it at arr[2]. The recomputation here must use the
            // same digest and encoding.
            byte[] certarrhash = CTUtil.digest(certarr,"SHA1");
            hexcert = CTUtil.newUniqueId(certarrhash,"SHA1");
        }
        else {
            stop = true;
        }
        
        CTLog.log6("=========Eseguito il controllo sulla manomissione del Cerstore " +cs.getCartella()+ " per il certificato " +nomecafile);
        
        // When the certificate could not be read, hexcert is null, so equals already fails and the
        // check returns 1.
        if (value[2].equals(hexcert) && ! stop)
            return 0;
        
        else {
            CTLog.log3("INTEGRITY CHECK FAILED: " + nomecafile + ".cer)");
            
            return 1;
        }
    }
    
    
    /**
     * Effettua il recover della tabella HASH della CA locale. <br>
     * L'azione di recover viene effettuata controllando l'integrita' di
     * ciascuno dei file presenti in hashtable.<br>
     * Se il controllo fallisce su alcuni certificati, questi certificati
     * vengono eliminati dal file di hash.
     *
     * @return sempre <code>0</code>
     * @exception Exception eccezioni varie
     *
     */
    
    public int recoverCARep() throws Exception {
        
        Iterator iter = index.getValues();
        String filename = null;
        Object key = null;
        File fd = null;
        // Keys are gathered first and removed after the loop, so the index is not changed while
        // its iterator is in use.
        Vector v = new Vector();
        
        Object[] value =null;
        
        while (iter.hasNext() ) {
            
            key = iter.next();
            filename =parameters.PAR_CERTSSTORE+"/CA/"+Cartella+"/" + (String)key+".cer";
            fd= new File(filename);
            
            // An entry whose .cer file is gone is dropped without reading anything.
            if (! fd.exists() ) {
                v.add(key);
                CTLog.log2("THE CERTIFICATE " + filename + " DOESN'T EXIST ANYMORE. THE ENTRY WILL BE REMOVED");
                continue;
            }
            value=index.getValue((String)key);
            
            X509Certificate x509 = CertificateUtils.makeX509Cert(filename);
            byte[] certarr;
            certarr = x509.getEncoded();
            byte[] certarrhash = CTUtil.digest(certarr,"SHA1");
            String hexcert = CTUtil.newUniqueId(certarrhash,"SHA1");

            // A hash mismatch drops only the index entry. The .cer file is left on disk.
            if (!value[2].equals(hexcert)) {
                v.add(key);
                CTLog.log2("INTEGRITY OF CERTIFICATE " + filename + "" +
                        " CANNOT BE GUARANTEEDED.\n THE FILE WILL BE REMOVED");
            }
        }
        
        if (v.size() > 0) {
            
            for (int i = 0; i < v.size(); i++) {
                index.removeValue((String)v.elementAt(i));
            }
            
            CTLog.log2("Certificate store restored after integrity check failure");
        }
        else {
            //manomissione certstore ma non trovato certificati manomessi:
            //caso strano sollevo avviso
            CTLog.log2("INTEGRITY OF CERTSTORE CAN'T BE GUARANTEEDED");
            
        }
        
        
        // Always returns 0, whether or not entries were removed.
        return 0;
    }

    
    
    /**
     * controlla la struttura base del certstore, se questa non e' integra
     * fallisce e termina il controllo di integrita'<br>
     * 1)esistenza della directory certstore
     * 2)esistenza della sottodirectory CA
     * 3)esistenza della sottodirectory CRL.<br>
     *
     * @return <code>0</code> se tutto ok <code>1</code>altrimenti
     * @exception Exception eccezioni varie
     *
     */
    
    public static int checkIntegrityAll() throws Exception {
        
        int iret = 0;
        // The checks run in order: root, then CA, then CRL. The first missing directory returns 1
        // and later ones are not examined.
        File f = new File(parameters.PAR_CERTSSTORE);
        if (! f.exists()) {
            CTLog.log2("THE DIRECTORY " + parameters.PAR_CERTSSTORE +
                    " DOESNT'T EXIST");
            
            iret =1;
            return iret;
        }
        
        f = new File(parameters.PAR_CERTSSTORE+"/CA/");
        if (! f.exists()) {
            CTLog.log2("THE DIRECTORY " + parameters.PAR_CERTSSTORE +
                    "/CA/ DOESNT'T EXIST");
            iret =1;
            return iret;
        }
        
        f = new File(parameters.PAR_CERTSSTORE+"/CRL");
        if (! f.exists()) {
            CTLog.log2("THE DIRECTORY " + parameters.PAR_CERTSSTORE +
                    "/CRL/ DOESNT'T EXIST");
            iret =1;
            return iret;
        }else
            CTLog.log3("CertStore structure OK");
        
        
        return 0;
        
    }
    
    /**
     * Effettua il controllo di integrita' del certstore con riscontro dell'hashcode.
     *
     * @return <code>0</code> se tutto ok <code>1</code>altrimenti
     * @exception Exception eccezioni varie
     *
     */

    public int checkIntegrityCartella() throws Exception {
        
        String rootdirname = "";
        String csnome = Cartella;
        int iret = 0;
        String key = null;
        rootdirname = parameters.PAR_CERTSSTORE+"/CA/"+Cartella + "/";
        File fd = new File(rootdirname);
        // A missing directory is logged but returns 0, not 1.
        if(!fd.exists()){   
            CTLog.log2("THE DIRECTORY " + parameters.PAR_CERTSSTORE+"/CA/"+Cartella +
                    " DOESNT'T EXIST");
            return iret;
            
        }
        
        String[] filenames = fd.list(); 
        
        CertsStore cs = new CertsStore(csnome);
        /** crea se necessario la sotto cartella */
        cs.init();
        iret = cs.loadCA(parameters.CERTSTOREPWD);
        
        if (iret !=1)
            CTLog.log3("Integrita' di " + csnome+ " non verificabile");
        // File.list returns null when the path is not a directory or cannot be read.
        if (filenames == null) {
            CTLog.log2("Non sono presenti certificati in"+ Cartella);
            return 1;
        }
        int size = filenames.length;

        IndexTable index = cs.getIndex();
        index.getValues();
        
        int ind;
        
        for (int i = 0; i < size; i++) {
            // Any name containing ".cer" qualifies, and the last four characters are stripped. For
            // example, "AB12.cer" gives the key "AB12".
            ind = filenames[i].lastIndexOf(".cer");
            
            if (ind >= 0) {
                key = filenames[i].substring(0, filenames[i].length()-4);
                iret = checkIntegrityOne(key, cs);
                // Stops at the first certificate that fails, and the remaining files are not
                // checked.
                if (iret == 1) {
                    CTLog.log1("Fallito il controllo di integrita' della cartella " + Cartella);
                    return iret;
                }
            }
        }
        CTLog.log3("Certificate integrity OK");
        
        return 0;
    }
    

    /**
     * ricava dal DN del certificato il suo identificativo <br>
     * SN,GIVENNAME oppure SERIALNUMBER oppure CN <br>
     * @param x509 certficato x509 di cui recuperare l'id
     * @return identificativo usato nella tabella
     */
    
    public String getNameFromDN(X509Certificate x509) throws Exception {
        
        
        String dn = x509.getSubjectDN().toString();
        String serial = null;
        String GN = null;
        String SN = null;
        String CN = null;
        String elem = "";
        
        
        // Splits on every comma, so an attribute value that contains a comma is split across
        // tokens.
        StringTokenizer st = new StringTokenizer(dn,",");
        
        while (st.hasMoreElements()) {
            elem = (String)st.nextElement();
            elem = elem.trim();
            
            // The prefix lengths match the attribute names: "sn=" is 3, "givenname=" is 10,
            // "serialnumber=" is 13.
            if (elem.toLowerCase().startsWith("sn=")) {
                SN = elem.substring(3);
            }
            if (elem.toLowerCase().startsWith("givenname")) {
                GN = elem.substring(10);
            }
            // SERIALNUMBER wins only if no earlier token has already produced a result.
            if (elem.toLowerCase().startsWith("serialnumber")) {
                serial = elem.substring(13);
                return serial;
            }
            
            if (elem.toLowerCase().startsWith("cn=")) {
                CN = elem.substring(3);
            }
            
            // The result is chosen after each token, so attribute order in the DN matters. For
            // example, "CN=A, SERIALNUMBER=1" returns "A", because CN is seen first. SN and GN are
            // returned only if both appear before any CN.
            if (GN != null && SN != null) {
                return SN+","+GN;
            }
            else if (serial != null) {
                return serial;
            }
            
            else if (CN != null) {
                return CN;
            }
        }
        // Returns an empty string when the DN has none of these attributes.
        return "";
    }
    
    
    
    /**
     * Recupera i valori di riscontro dall'indice della CA <br>
     *<br>
     * @param key identificativo del certificato
     * @param tipo stringa che specifica se si tratta della cifratura o della firma<br>
     *
     * @return <code>oggetto contenia la stringa con oggetti validi</code>
     */
    
    public Object[] getValue(String key, String tipo) {
        Object[] s =null;
        s =index.getValue(key);
        
        return s;
    }
    
    
   
    /**
     * salva la struttura dati HASH su disco in modalita firmata.
     * @param tipo tipo di struttura in base 1 indica la CIFRA 0 indica la CA 2 la firma
     *
     * @param password password di firma della tabella
     * @exception Exception errori di io durante il salvataggio o durante la firma della tabella
     */
    
    public void Save(String tipo, String password) throws Exception
    {
        // tipo "3" saves all three indexes. The cipher and signature indexes are saved plainly,
        // while the CA index is saved with secureSave and the password.
        if(tipo.equals("1") || tipo.equals("3") )
        {    
            try {
                if (indexcifra != null) {
                    indexcifra.save(parameters.PAR_CERTSSTORE+"/indexcipher");
                }
            }
            catch(Exception e) {
              e.printStackTrace();
            }
        }
        if(tipo.equals("2") || tipo.equals("3") )
        {    
            try {
                if (indexfirma != null) {
                    indexfirma.save(parameters.PAR_CERTSSTORE+"/indexfirma");
                }
            }
            catch(Exception e) {
               e.printStackTrace();
            }
        }
        
        if(tipo.equals("0") || tipo.equals("3") )
        {
            try {
                if(index != null)
                {      
                    index.getSize();
                    String ind = parameters.PAR_CERTSSTORE + "/CA/"+Cartella+"/index";
                    try{
                        // Exceptions from secureSave are discarded, so the caller gets no sign
                        // that the CA index was not written.
                        index.secureSave(ind, password);
                    }
                    catch(Exception e){}
                }
            }
            catch(Exception e) 
            {
               e.printStackTrace();
            }
        }
     }
    
    /**
     * aggiunge il certificato x509 al certstore.
     * @param x509 certificato da aggiungere
     * @param tipo tipo di certstore: 1 CIFRA, 2 FIRMA, 0 CA
     * @return ritorna 0 se il certificato e' stato aggiunto correttamente, altrimenti ritorna
     *         un codice di errore.
     *  0        successo.
     *  919       Non e' presente il bit utilizzo giusto per la firma nella lista Keyusage del certificato
     */
    
     public int addFile(X509Certificate x509, String tipo) throws Exception {
        byte[] certarr = null;

        String dn = x509.getSubjectDN().toString();
        // getKeyUsage follows the X.509 KeyUsage bit order: index 1 is nonRepudiation and index 2
        // is keyEncipherment. It returns null when the extension is absent.
        boolean[] ku = x509.getKeyUsage();
        Date scadenza  = x509.getNotAfter();  
        String hexDN = CertificateUtils.getCertificateId(x509, parameters.TIPO_SUBJECT_KEYID);
        certarr = x509.getEncoded();
        // hexcert is the value later compared by checkIntegrityOne and recoverCARep. hexDN becomes
        // both the file name and the index key.
        byte[] certarrhash = CTUtil.digest(certarr,"SHA1");
        String hexcert = CTUtil.newUniqueId(certarrhash,"SHA1");
            
        // tipo "3" is handled entirely by this branch and returns here, so the signature and CA
        // branches run only for "2" and "0".
        if( tipo.equals("1") || tipo.equals("3") )
        {    
            // A missing keyEncipherment bit, or a missing KeyUsage extension, is only logged. The
            // certificate is still added.
            if (ku != null) {
                if (! ku[2])
                    CTLog.log2("Atteso keyEncipherment nel Keyusage del certificato ma non trovato");
            }
            else {
                CTLog.log2("Keyusage non presente nel certificato ");
            }    
            // Cipher entries have four fields: name|DN, expiry, hash, and a preselected flag that
            // starts as "0".
            Object[] arr = new Object[4];
            arr[0] = getNameFromDN(x509)+ "|" + dn;
            arr[1] = scadenza;
            arr[2] = hexcert;
            arr[3] = "0";
            
            CTLog.log4("              DN:"+arr[0]);
            CTLog.log4("              Scadenza:"+arr[1]);
            CTLog.log4("              preselected:"+arr[3]); 
            
            File fd = new File(parameters.PAR_CERTSSTORE + "/CIFRA");
            if (! fd.exists()) {
               fd.mkdir();
            }
           
            // The file is copied even when indexcifra is null. In that case it ends up on disk but
            // not in the index.
            CTUtil.fileCopy(x509, hexDN+".cer", parameters.PAR_CERTSSTORE+"/CIFRA");
           
            if(indexcifra==null)
            {
                CTLog.log2("CIPHER HASHTABLE NOT INITIALIZED");
            }
            else
            {
                indexcifra.addValues(hexDN,arr);
            }
            return 0;
        }
        
        else if(tipo.equals("2") || tipo.equals("3") )
        {    
          
            // Signature certificates must carry the nonRepudiation bit.
            if(ku != null && ku[1])
            {
                // Signature entries have three fields. The hash is still at index 2, where the
                // integrity checks read it.
                Object[] arr = new Object[3];
                arr[0] =dn;
                arr[1] = scadenza;
                arr[2] = hexcert;
                CTLog.log4("              DN:"+arr[0]);
                CTLog.log4("              Scadenza:"+arr[1]);
                
                CTUtil.fileCopy(x509, hexDN+".cer", parameters.PAR_CERTSSTORE+"/FIRMA");
                
                if(indexfirma==null)
                {
                    CTLog.log2("SIGNATURE HASHTABLE NOT INITIALIZED");
                }
                else
                {
                    indexfirma.addValues(hexDN,arr);
                }
                return 0;
            }
             
            else if(tipo.equals("2"))
            {
                CTLog.log2("THE CERTIFICATE ISN'T A SIGNATURE CERTIFICATE");
                return parameters.ERR_SIGNATURE;
            } 
       }
        
        if(tipo.equals("0") || tipo.equals("3") )
        {            
            // CA entries store the folder name at index 3.
            Object[] arr = new Object[4];
            arr[0] = dn;
            arr[1] = scadenza;
            arr[2] = hexcert;
            arr[3] = Cartella;
            
            File fd = new File(parameters.PAR_CERTSSTORE + "/CA/"+Cartella);
            if (! fd.exists()) {
                fd.mkdir();
            } 
            String nomefile = parameters.PAR_CERTSSTORE + "/CA/"+Cartella+ "/"+hexDN;
            File fd2 = new File(nomefile);
            if (! fd2.exists()) {
                CTUtil.fileCopy(x509, hexDN+".cer", parameters.PAR_CERTSSTORE+"/CA/"+Cartella);
                // The copy and the index entry happen only when fd2 does not exist.
                index.addValues(hexDN,arr);
            }
        }    
        
        // An unrecognised tipo adds nothing and still returns 0.
        return 0;
    }

 
     /*  
     ricerca se il certificato presente nel certstore del coaccreditato selezionato
    in base al tipo di parametro indicante il certstore da utilizzare
    **/ 
   
    public boolean isIn(String id, String tipo) throws Exception 
    {    
        File f = null;
         // CIFRA
        
        if (tipo.equals("1") || tipo.equals("3") )
        {
            
           f = new File(parameters.PAR_CERTSSTORE + "/CIFRA/" + id + ".cer");
            if (f.exists())
                return true;
            else
                return false;
        }
        
        else if(tipo.equals("2") || tipo.equals("3") )
        {    
            f = new File(parameters.PAR_CERTSSTORE + "/FIRMA/"+ id +".cer");
            if (f.exists())
                return true;
            else
                return false;
        }
        // DIRETTORIO CA 
        else if(tipo.equals("0") || tipo.equals("3") )
        {
            f = new File(parameters.PAR_CERTSSTORE  + "/CA/"+ Cartella+"/"+id +".cer");
            if (f.exists())
                return true;
            else
                return false;
        }    
        return false;
    }
    
     /**
     * aggiunge il certificato presente nel file specificato dal parametro filename
     * al certstore.
     * @param filename percorso (path assoluto.) del certificato da aggiungere
     * @return ritorna 0 se il certificato e' stato aggiunto correttamente, altrimenti ritorna
     *         un codice di errore.
     *  0        successo.
     *  915       L'indirizzo e' una directory
     *  916       Il file non contiene un certificato valido.
     *  919       Non e' presente il bit utilizzo giusto per la firma nella lista Keyusage del certificato
     *  920       File certificato non esistente.
     */
    
    public int addFile(String filename, String tipo) throws Exception
    {
    
        File fdtemp = null;
        X509Certificate x509 = null;  
        fdtemp = new File(filename);
        
        CTLog.log4("Adding certificate "+filename+" to "+ Cartella);
        // The directory check comes before the existence check, so a directory always yields 915.
        if (fdtemp.isDirectory()) {
            CTLog.log2("****FILE "+filename+" IS A DIRECTORY");
            return parameters.ERR_ISDIR;
        }

        if (! fdtemp.exists()) {
            CTLog.log2("****FILE "+filename+" DOESN'T EXIST");
            return parameters.ERR_NOT_EXIST;
        }
        
        try {
            x509 = CertificateUtils.makeX509Cert(filename);
        }

        catch(Exception e) {
            // Both a parse exception and a null result map to 916.
            CTLog.log2("****FILE "+filename+" ISN'T A CERTIFICATE");
            return parameters.ERR_NOTCERT;
        }
         
        if (x509 == null) {
        	CTLog.log2("****FILE "+filename+" ISN'T A CERTIFICATE");
        	return parameters.ERR_NOTCERT;
        }
        
        int ret = addFile(x509,tipo);
        
        return ret;
    }
    
    /**
     * aggiunge alla hashtable tutti i certificati appartenenti alla cartella
     * il cui path e' specificato nel parametro dir
     * @param dir path della cartella dei certificati da aggiungere
     * @param tipo tipo di certstore in cui aggiungere i certificati
     * @param errori raccoglie i messaggi d'errore dei file non aggiunti
     * @return riporta il codice d'errore 0 se tutto stato effettuato con successo
     * altrimenti 1 se almeno un file non e' stato aggiunto
     *  0     Nessun errore
     *  915   non sono presenti certificati nella directory
     */
    
    public int addAll(String dir, String tipo,Vector<String> errori) throws Exception
    {
        File fd = new File(dir);
        // A missing directory is created and then listed, so it yields no files and returns 0, not
        // 915.
        if (! fd.exists()) {
            CTLog.log2("DIRECTORY "+dir+" NOT EXISTING. The directory will be created");
            fd.mkdir();
        }
        
        String[] filenames = fd.list();
        String filename = null;

        // 915 is returned only when File.list gives null, for example when the path is a file or
        // could not be created.
        if (filenames == null) {
        	CTLog.log2("NO CERTIFICATE IN "+dir);
        	return parameters.ERR_ISDIR;
        }
        int size = filenames.length;
        int iret = 0;
        int ret = 0;
        for (int i = 0; i < size; i++) {
            
            // Subdirectories are passed to addFile too. They come back as 915 and are recorded in
            // errori.
            filename = dir +"/"+filenames[i];
            iret = addFile(filename,tipo);
            
            if (iret != 0) {
                errori.add(filenames[i]+": "+ReadErrors.getMessage(iret, false));
                // Every failing file is recorded in errori, but the return code is 1 regardless of
                // how many fail.
                if (ret == 0)
                    ret = 1;
            }
            
        }
        return ret;
    }
    
    /**
     * Rimuove tutti i files contenuti nella directory specificata <br>
     *
     * @param path path della directory di file da rimuovere.
     */
    
    public void removeAll(String path) {
        CTUtil.deletefilesInDir(path);
    }
    
    
     
    
    /**
     * cancella il certificato dalla struttura certstore.
     * @param hashDN hashcode del certificato
     */
    
    public int removeOne(String hashDN, String tipo)
    {
        String filename=null;
        File fd = null; 
        // tipo must be "0", "1" or "2". Any other value leaves filename null, and new File(null)
        // throws NullPointerException.
        if(tipo.equals("1"))
        {
            filename = parameters.PAR_CERTSSTORE + "/CIFRA/"+hashDN+".cer";
        }
        else if(tipo.equals("0"))
        {
            filename = parameters.PAR_CERTSSTORE + "/CA/"+Cartella+"/"+hashDN+".cer";
        }
        else if(tipo.equals("2"))
        {    
            filename = parameters.PAR_CERTSSTORE + "/FIRMA/"+hashDN+".cer";
        }
        
        fd = new File(filename);
        
        if (fd != null ) {
            // A missing file returns 1 before the index is touched. The entry is removed only
            // after the delete.
            if (! fd.exists()) {
                CTLog.log2("FILE "+filename+" DOESN'T EXIST");
                return 1;
            }
            
            fd.delete();
        }
        
        // tipo "2" removes the entry from the static signature index, "1" from the cipher index.
        if(tipo.equals("0"))
            index.removeValue(hashDN);
        else if(tipo.equals("2"))
            indexfirma.removeValue(hashDN);
        else
            indexcifra.removeValue(hashDN);
          
        CTLog.log2(filename+"DELETED");
        return 0;
    }
    

    /**
     * recupera i certificati il cui nome file inizia per il nome passato <br>
     * @param nomefile prefisso del nome del file del certificato
     * @param tipo tipo di certstore
     * @return ArrayList il vettore di certificati corrisondenti a quel nome
     */
    
    public ArrayList<X509Certificate> getCertificate(String nomefile, String tipo) throws Exception
    {
        return getCertificate(nomefile, tipo, "");
    } 
    public ArrayList<X509Certificate> getCertificate(String nomefile, String tipo, String stato) throws Exception 
    {
        String pathfilename= null;
        ArrayList<X509Certificate> listaCertificato = new ArrayList<X509Certificate>();
        
        String rootdirname = "";
        int iret=0;
        
        // Only tipo "0" searches for certificates. Null or any other tipo returns an empty list.
        if(tipo!=null)
        {    
            if(tipo.equals("0"))
            {
                boolean issubdir = false;
                String csnome = Cartella; 
                // A folder name ending in a separator is treated as a parent of sub-stores. stato
                // then names the subfolder to search, and an empty stato returns null, not an
                // empty list.
                if (Cartella.endsWith("/") || Cartella.endsWith("\\")) {
                	issubdir = true;
                	if(stato.equals("")) return null;
                    rootdirname = parameters.PAR_CERTSSTORE+"/CA/"+Cartella + stato;
                } else {
                	rootdirname = parameters.PAR_CERTSSTORE+"/CA/"+Cartella + "/";
                }
                File rootdir = new File(rootdirname);
                // nomefile is inserted into a regular expression, and the whole file name must
                // match. For example, "AB12" matches "AB12.cer" and "AB12x.cer". Any regex
                // characters in nomefile keep their regex meaning.
                RegexFileFilter rex = new RegexFileFilter(nomefile + ".*\\.cer$");
                // The search descends into subdirectories.
                Collection cl = FileUtils.listFiles(rootdir, rex, DirectoryFileFilter.DIRECTORY);

                X509Certificate cert=null;

                CTLog.log3("Ricerca dei file che iniziano per "+nomefile+" su "+rootdirname);
               
            	File file;
            	int count = 0;
            	int dim = cl.size();
            	if (dim > 0) {
            		String certstorenome = csnome;
            		for (Object element : cl) {
            			file = (File)element;
            			pathfilename = file.getPath();
            			String parent = file.getParentFile().getName();
                    	// In parent mode, each file is checked against the store named after its
                    	// own parent folder, not against Cartella.
                    	if (issubdir) csnome = certstorenome + parent;
                    	CTLog.log3("Trovato File:"+pathfilename);
                    	cert = getCertificateByFilename(pathfilename);
                    	BigInteger ser = cert.getSerialNumber();
                    	String hexDN = nomefile + "-" + ser.toString(16);
                        CTLog.log5("nome certstore: "+csnome);
                        // A new store is initialised and loaded for every matching file. Its init
                        // creates the folder if it is missing.
                        CertsStore cs = new CertsStore(csnome);
                        cs.init();
                        cs.loadCA(parameters.CERTSTOREPWD);
            					
            			if (cs == null) {
            				CTLog.log3("Impossibile accedere al certificato su "+csnome+": certstore non inizializzato");
            			} else {
            				iret = checkIntegrityOne(hexDN, cs);

            				if (iret != 0) {
            					// A single failed integrity check aborts the whole search, and
            					// certificates already collected are discarded.
            					throw new CertstoreException("Controllo integrita' fallito su "+pathfilename);
            				} else {
            					listaCertificato.add(cert);
            					count++;
            				}
            			}		
            		}
                	CTLog.log5("Trovati "+count+" files su "+ Cartella +" che iniziano per "+nomefile);
            	} else {
            		// Log nel caso non sia stato trovato alcun file
            		CTLog.log3("Trovati 0 file su "+ Cartella +" che iniziano per "+nomefile);
            	}
             
            }
            
        }
         
        return listaCertificato;
    }
    
    /**
     * Restituisce i certificati della CA presenti sia nell'indice sia nella cartella.
     * @param tipo deve valere "0" per la CA
     * @return insieme dei certificati trovati
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException {
        String filename = null;
        // The HashSet collapses certificates whose encodings are equal.
        Set<X509Certificate> list = new HashSet<X509Certificate>();
        
        
        if(tipo!=null && tipo.equals("0"))
        {    
            File fd2 = new File(parameters.PAR_CERTSSTORE+"/CA/"+Cartella);

            if (fd2.exists())
            {
                // Walks the CA index. Keys whose .cer file is missing are skipped silently.
                Iterator<String> it1 = index.getValues();
                String key;

                while (it1.hasNext())
                {
                    key =  it1.next();
                    filename = parameters.PAR_CERTSSTORE+"/CA/"+Cartella+"/"+key+".cer";
                    File f = new File(filename);

                    if (f.exists()) {                
                        X509Certificate certificate = CertificateUtils.makeX509Cert(filename);
                        list.add(certificate);
                    }
                 }
             }
        }
         
        return list;
    }
    
    
    /**
     * Permette di recuperare il certificato cercandolo direttamente dal filename del file all'interno del certstorage.
     * @param filename il nome del file del certificato
     * @return il certificato trovato, null in caso di errore
     */
    public static X509Certificate getCertificateByFilename(String filename) throws Exception
    {
        X509Certificate cert = null;
        try {
            // Read errors are printed and turned into a null return instead of propagating.
            cert = CertificateUtils.makeX509Cert(filename);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        
                
        return cert;
    }
}
