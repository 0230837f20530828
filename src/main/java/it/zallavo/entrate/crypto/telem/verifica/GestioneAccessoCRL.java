package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sem and lru are static and shared by all instances. Every constructor call replaces both, which
 * drops any locks and cached CRLs held before.
 */
public class GestioneAccessoCRL extends GestioneAccessoCRLUtil {

  /**
   * Struttura hashing locks (semafori) id crl / ConcurrentHashMap.
   */
  protected static ConcurrentHashMap sem;

  /**
   * Struttura hashing id crl / objects (DLA).
   */
  protected static LRUCrlCache<String, X509CRL> lru;

  /**
   * Inizializza la gestione delle CRL nella hashtable, e le carica da disco se {@code PAR_ADDALLCRL_ON_BOOT} è uguale a
   * 1.
   *
   */
  public GestioneAccessoCRL() throws Exception {
    /* gestore controllo crl in multithread */
    sem = new ConcurrentHashMap( //
      parameters.PAR_MAX_CRL_ENTRY, // capacita' iniziale
      1.0f, // load factor
      64); // numero di aggiornamenti concorrenti

    /* struttura di memoria dati crl */
    if (parameters.PAR_CRL_HASHING == 1) {
      // lru is created only when PAR_CRL_HASHING is 1. Otherwise it stays as before (null on first
      // use), and addElements, getCrlFromHashTable and getLRU must not be relied on.
      lru = new LRUCrlCache(parameters.PAR_MAX_CRL_ENTRY); // Struttura
    }

    /* riempimento della Hashtable di partenza */
    if (parameters.PAR_ADDALLCRL_ON_BOOT == 1) {
      // Runs after lru is created because loading writes each CRL into lru.
      load();
    }
  }

  public static LRUCrlCache getLRU() {
    return lru;
  }

  /**
   * Add dell'intero repository di crl nella hashtable, senza validazione delle CRL.
   *
   */
  public void load() {
    boolean crl_validation = false;
    int count = 0;

    String dir = parameters.PAR_CERTSSTORE + "/CRL";
    File crl_dir_fd = new File(dir);
    if (!crl_dir_fd.exists()) {
      CTLog.log2("****************ERRORE CARICAMENTTO CRL IN MEMORIA: " + dir + " non presente");
      return;
    }

    File[] list = crl_dir_fd.listFiles();
    int MAX = list.length;
    int MegaBytes = 1024 * 1024;
    for (int i = 0; i < MAX; i++) {
      if (list[i].isFile()) {
        String filename = list[i].getName();
        // The id is the file name without its ".crl" suffix, e.g. "abc.crl" gives "abc". This
        // matches the key used by load(List) and addCrlToHashTable. Other files are skipped.
        int ind = filename.lastIndexOf(".crl");
        if (ind < 0)
          continue;
        String id = filename.substring(0, ind);

        // carica la crl
        filename = list[i].getAbsolutePath();
        try {
          X509CRL crl = CRLUtils.makeX509CRL(filename);

          crl_validation = false;
          // Loaded without validation and without an expiry check. Expired CRLs enter the cache
          // and are dropped only when a later lookup checks expiry.
          addCrlToHashTable(null, null, crl, id, null, null, crl_validation, false);
          count++;
          // Only successful loads are counted. Loading stops once PAR_MAX_CRL_ENTRY + 2 CRLs are
          // added, e.g. 102 for a maximum of 100.
          if (count == parameters.PAR_MAX_CRL_ENTRY + 2) {
            return;
          }

          long freeMemory = Runtime.getRuntime().freeMemory() / MegaBytes;
          // Used memory is in KB (bytes / 1024.0), while freeMemory is in MB. For example, 300 MB
          // total and 100 MB free log 204800.0 and 100.
          double memusata_1 = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0;
          CTLog.log4(i + " " + filename + "Memoria usata: " + memusata_1 + ", libera: " + freeMemory);
        } catch (Exception e) {
          CTLog.log1("Errore di add della crl " + filename + " nella hashtable: " + e.getMessage());
        }
      }
    }
  }

  /**
   * Verifica se la crl è scaduta in base alla data di scadenza della crl e della data corrente.
   *
   * @param crl crl
   * @param id id
   */
  protected static boolean isCRLexpired(X509CRL crl, String id) {
    // data scadenza crl non recente
    final Date today = new Date();
    // A CRL counts as expired only when now is strictly after nextUpdate. Unlike the
    // three-argument overload, this one never considers the CA.
    final Date scadenza_crl = crl.getNextUpdate();

    GregorianCalendar GdateScadenza_Crl = new GregorianCalendar();

    GdateScadenza_Crl.setTime(scadenza_crl);

    try {
      // verifica validita' crl
      if (today.after(scadenza_crl)) {
        // data di scadenza crl non recente
        return true;
      }
    } catch (Exception e) {
      return true;
    }

    return false;
  }

  /**
   * Add di una lista di crl specifiche nella hashtable. Viene fatto senza la validazione della CRL e delle informazioni
   * ricavate da essa.
   */
  public void load(List<String> lista) {
    String dir = parameters.PAR_CERTSSTORE + "/CRL";
    Iterator<String> it = lista.iterator();
    while (it.hasNext()) {
      String id = it.next();
      // Entries are ids, resolved as PAR_CERTSSTORE/CRL/<id>.crl. Missing files and failed loads
      // are logged and the loop goes on.
      String filename = dir + "/" + id + ".crl";
      File fd = new File(filename);
      if (fd.exists()) {
        CTLog.log4("****************Caricamento della crl " + filename + " in memoria");
        // carica la crl
        try {
          addCrl(filename, id);
        } catch (Exception e) {
          CTLog.log1("Errore di add della crl " + filename + " nella hashtable: " + e.getMessage());
        }
      } else {
        CTLog.log4("****************crl " + filename + " non presente in cache");
      }

    }
  }

  /**
   * Aggiunge un file nella Hashtable.
   *
   * @param path_crl path_crl
   */
  public static int addCrl(String path_crl, String id) throws Exception {
    // carica la crl
    X509CRL crl = CRLUtils.makeX509CRL(path_crl);

    boolean crl_validation = false;
    // Added without validation, as in load().
    return addCrlToHashTable(null, null, crl, id, null, null, crl_validation, false);
  }

  /**
   * Ritorna un oggetto utilizzato per il blocco di sincronizzazione in base ad un Id
   *
   * @param crl_name crl_name
   */
  public synchronized static Object getLock(String crl_name) {
    // The method is synchronized so that two threads asking for a new id get the same lock object.
    // Entries are never removed here, so each id keeps one lock for the life of sem.
    Object o = sem.get(crl_name);
    if (o == null) {
      o = new Object();
      CTLog.log5("Creato sem per crl " + crl_name);
      sem.put(crl_name, o);
    } else {
      CTLog.log5("Restituito sem per crl " + crl_name);
    }

    return o;
  }

  /**
   * Aggiunge un file nella struttura DLA.
   *
   * @param name name
   * @param crl crl
   */
  public static void addElements(String name,
    X509CRL crl) {
    // Requires lru to exist, i.e. PAR_CRL_HASHING == 1 at construction.
    lru.set(name, crl);
  }

  /**
   * Aggiunge una crl nella gestione della crl in memoria (hashtable).
   *
   * @param cert cert
   * @param cert_father cert_father
   * @param crl crl
   * @param id id
   * @param cdp cdp
   * @param cs cs
   * @param crl_validation crl_validation
   * @param is_subca is_subca
   */
  public static int addCrlToHashTable(X509Certificate cert, X509Certificate cert_father,
    X509CRL crl, String id, String[] cdp, CertsStore cs, boolean crl_validation,
    boolean is_subca) throws Exception {
    String dir = parameters.PAR_CERTSSTORE + "/CRL/";
    File fd = new File(dir + id + ".crl");
    // File.length returns 0 when the file does not exist, so a CRL not saved on disk gets lun 0.
    long lun = fd.length();
    return addCrlToHashTable(cert, cert_father, crl, id, lun, cdp, cs,
      crl_validation, is_subca);
  }

  /**
   * Aggiunge una crl nella gestione della crl in memoria (hashtable), validandola prima se richiesto.
   *
   * @param cert cert
   * @param cert_father cert_father
   * @param crl crl
   * @param name name
   * @param lun lun
   * @param cdp cdp
   * @param cs cs
   * @param crl_validation crl_validation
   * @param is_subca is_subca
   */
  public static int addCrlToHashTable(X509Certificate cert, X509Certificate cert_father,
    X509CRL crl, String name, long lun, String[] cdp, CertsStore cs,
    boolean crl_validation, boolean is_subca)
    throws Exception {

    int iret = 0;
    Date data[] = new Date[1];
    data[0] = new Date();

    /* validazione della crl prima di metterla nella gestione centralizzata delle crl in memoria */
    if (crl_validation) {
      // Returns 116 without caching the CRL.
      if (isCRLexpired(crl, cert_father, name)) {
        return parameters.CRL_EXPIRED; //crl scaduta
      }

      if (cdp != null) {
        iret = crlValidation(cert, cert_father, crl, name, data[0], cs, is_subca, cdp);
      } else {
        iret = crlValidation(cert, cert_father, crl, name, data[0], cs, is_subca, cdp);
      }

      if (iret == 0) {
        CTLog.log5("Crl validata correttamente - id " + name);
      } else {
        CTLog.log4("Fallita la validazione della crl: " + getMessage(iret) + " - id " + name);
      }
    }

    /* add della crl nella gestione centralizzata delle crl in memoria */
    if (iret == 0) {
      // With hashing off, nothing is stored, yet 0 is still returned.
      if (parameters.PAR_CRL_HASHING == 1) {
        addElements(name, crl);
      }
      CTLog.log4("Crl " + name + " aggiunta nella memoria cache");
    }
    return iret;
  }

  /**
   * Get della crl nella gestione della crl in memoria (hashtable). Se la crl trovata è scaduta viene rimossa.
   *
   * @param name name
   * @param expiration_check expiration_check
   * @param uri uri
   * @param cert_father cert_father
   */
  public static X509CRL getCrlFromHashTable(String name, boolean expiration_check,
    String uri, X509Certificate cert_father)
    throws Exception {
    X509CRL crl_entry = null;
    X509CRL crl = null;

    crl_entry = lru.find(name);
    if (expiration_check) {
      if (crl_entry != null) {
        crl = crl_entry;
        // An expired entry is evicted, so the caller goes on to the disk cache or download.
        if (isCRLexpired(crl, cert_father, name)) {
          lru.remove(name);
          CTLog.log4("La crl " + name + "(" + uri + ")e' presente nella memoria ma e' scaduta. La crl e' stata rimosssa.");
          crl = null; // errore
        }
      } else {
        CTLog.log4("La crl " + name + " non e' presente nella memoria");
      }
    }

    return crl;
  }

  /**
   * Cerca nella gestione della crl in memoria (hashtable) una crl valida per uno dei punti di distribuzione indicati.
   *
   * @param cert cert
   * @param crl crl
   * @param crlname crlname
   * @param uri uri
   * @param uri_trovata uri_trovata
   * @param cert_father cert_father
   */
  public static boolean getValidCRLFromHashTable(X509Certificate cert,
    X509CRL[] crl, String[] crlname, Object[] uri, String[] uri_trovata,
    X509Certificate cert_father)
    throws Exception {
    String issuer;
    String id = "";
    boolean trovata = false;
    boolean expiration_check = true;
    issuer = cert.getIssuerDN().toString();

    if (uri == null) {
      return false;
    }

    /* prendiamo gli url delle CDP di questa crl (MULTIURL) */
    for (int i = 0; i < uri.length; i++) {
      String url = (String) uri[i];
      // Only http and ldap distribution points are looked up. The first cached hit wins and fills
      // index 0 of crl, crlname and uri_trovata.
      if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")) {

        if (uri[i] == null) {
          break;
        }

        // The key is the SHA1 unique id of the issuer DN of cert plus the URI. getCRL builds its
        // keys from cert_father's subject DN when one is given, so a hit needs both DN strings to
        // match.
        id = CTUtil.newUniqueId(issuer + uri[i], "SHA1");
        CTLog.log4("crl da cercare in memoria: " + id + " e uri " + uri[i]);

        crl[0] = getCrlFromHashTable(id, expiration_check, url, cert_father);
        if (crl[0] != null) {
          trovata = true;
          crlname[0] = id;
          uri_trovata[0] = (String) uri[i];
          break;
        }
      }
    }

    return trovata;
  }

  /**
   * Get della Certificate Revocation List (CRL) da utilizzare per la validazione della firma/controfirma: cerca prima
   * in memoria, poi nella cache su disco e infine la scarica dai punti di distribuzione.
   *
   * @param cert cert
   * @param cert_father riferimento all'emittente del certificato cert. Se null l'emittente è preso dal certificato.
   * @param crl crl
   * @param certsstore certsstore
   * @param crlname crlname
   * @param is_subca is_subca
   * @return 0 se nessun errore, 126 se nel certificato non ci sono i riferimenti ai punti di distribuzione della crl,
   * altrimenti il codice d'errore dell'ultimo tentativo
   */
  public static int getCRL(X509Certificate cert, X509Certificate cert_father,
    X509CRL[] crl, CertsStore certsstore, String[] crlname, boolean is_subca) throws Exception {

    int iret = 0;
    String[] uri;
    String issuer = "";
    String id = null;

    // stringhe necessarie al funzionamento dell'algoritmo di salvataggio e scarico della crl
    String path_crl;
    File fd;
    crlname[0] = "";

    boolean trovata = false;
    Date data[] = new Date[1];
    data[0] = new Date();

    /* se non c'è il certificato dell'emittente agisco sull'emittente fornito nel certificato */
    if (cert_father != null) {
      // The issuer string is part of every cache key and disk file name built below.
      issuer = cert_father.getSubjectDN().toString();
    } else {
      issuer = cert.getIssuerDN().toString();
    }

    uri = GestoreCRL.GetCRLDP(cert);

    if (uri != null) {

      /* Punto 1 controllo se nella memoria c'è la crl */
      String[] uri_trovata = new String[1];

      /* controllo la crl in memoria */
      if (parameters.PAR_CRL_HASHING == 1) {
        // Memory is checked first, without taking any lock.
        trovata = getValidCRLFromHashTable(cert, crl, crlname, uri, uri_trovata, cert_father);

        CTLog.log6("=========Ricercata una crl valida in memoria");

        if (trovata == true) {
          CTLog.log3("Trovata crl " + crlname[0] + " valida nella memoria " + uri_trovata[0]);
          // A memory hit returns 0 at once. Nothing is read from or written to disk.
          return iret;
        }
      }

      /* Punto 2 controllo se nella cache su disco c'è la crl, avvio il processo di validazione
     del certificato della CRL anche in presenza di un certificato già scaricato su disco   
       */
      if (trovata == false) {
        for (int i = 0; i < uri.length; i++) {
          String url = uri[i];
          if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")) {

            if (uri[i] == null) {
              continue;
            }

            id = CTUtil.newUniqueId(issuer + uri[i], "SHA1");
            boolean errore = false;

            Object o;
            /* lock del sem per questa ca */

            o = getLock(id);
            // One lock per key serialises the check, load and download of a single CRL. Different
            // CRLs proceed in parallel.
            if (trovata == false) {
              synchronized (o) {
                CTLog.log6("=========Entrato nel blocco sincronizzato");
                CTLog.log4("Inizio blocco sincronizzato per eventuale scarico della crl " + uri[i] + ", id " + id);

                if (parameters.PAR_CRL_HASHING == 1) {
                  /* nel frattempo un altro thread potrebbe aver inserito la crl in memoria */
                  boolean expiration_check = true;
                  CTLog.log4("Verifico se la crl " + id + " e' stata aggiunta nel frattempo in memoria");
                  // Checked again under the lock: another thread may have cached this CRL since
                  // the unlocked lookup above.
                  crl[0] = getCrlFromHashTable(id, expiration_check, url, cert_father);

                  if (crl[0] != null) {
                    CTLog.log4("Trovata la crl " + id + " aggiornata nel frattempo in memoria");
                    trovata = true;
                    crlname[0] = id;

                    CTLog.log4("Fine blocco sincronizzato per lo scarico della crl " + id);
                    // The break leaves the for loop, and with it the synchronized block, releasing
                    // the lock.
                    break;
                  }
                  CTLog.log6("=========Ricercata una crl valida in memoria");
                } // flag memoria hashing

                /* abilitata la gestione della cache */
                if (parameters.PAR_CRL_CACHE.equals("1")) {
                  CTLog.log4("crl da cercare su disco: " + id + " e uri " + uri[i]);
                  /* riprendo la crl valida salvata su disco */
                  iret = getValidCRLFromCache(cert, cert_father, crl, id, data[0], certsstore, uri, is_subca);

                  if (iret == 0 && crl[0] != null) {
                    CTLog.log4("La crl " + id + " trovata in cache e' buona");
                    trovata = true;
                    crlname[0] = id;

                    iret = 0;

                    // aggiunta della crl nella gestione in memoria
                    boolean crl_validation = false; // crl gia' validata
                    // getValidCRLFromCache has already validated this CRL, so it is cached without
                    // a second validation. iret now takes the caching result.
                    iret = addCrlToHashTable(cert, cert_father, crl[0], id, uri, certsstore, crl_validation, is_subca);

                    CTLog.log6("=========Ricercata una crl valida su disco");

                    CTLog.log4("Fine blocco sincronizzato per lo scarico della crl " + id);
                    CTLog.log6("=========Fine blocco sincronizzato");
                    break;
                  } else if (iret == parameters.CRL_NULL) {
                    CTLog.log4("non e' stata trovata in cache una crl valida con id " + id);
                  }
                  // cancello da disco la crl salvata perchè non valida, l'algoritmo procederà poi con lo scarico di una nuova
                  path_crl = parameters.PAR_CERTSSTORE + "/CRL/" + id +
                          ".crl";//imposto il path dell'attuale crl
                  // Reached when the disk cache gave no usable CRL. The stale file is deleted so
                  // the download below writes a fresh one under the same name.
                  fd = new File(path_crl);
                  CTLog.log3("Rimossa la crl " + id + " dalla cache ");
                  // rimuovo la crl da disco perche' o non esistente o non piu' valida
                  if (fd.exists()) {
                    fd.delete();
                    CTLog.log6("=========Rimossa la crl non valida da disco");
                  }
                } // crl cache

                /* Crl non trovata, o perchè i flag di memoria o cache erano disabilitati oppure perchè non valida:
                   inizio lo scarico da internet
                 */
                if (crl[0] == null) { // flag di memoria e di caching spenti o crl non in cache


                  // scarico la crl
                  if (parameters.PAR_USECRLPROXY == 1) {
                    // scarico con crlgw 
                    iret = GestoreCRL.getCRL(uri[i], issuer, crl);

                    if (crl[0] != null) {
                      CTLog.log6("=========Crl scaricata vis crlgw");
                      boolean crl_validation = true;
                      // Downloaded CRLs are always validated before caching. On failure, iret
                      // keeps the validation code and trovata stays false.
                      iret = addCrlToHashTable(cert, cert_father, crl[0], id, uri, certsstore, crl_validation, is_subca);
                      if (iret == 0) {
                        trovata = true;
                        crlname[0] = id;
                      }
                      CTLog.log6("=========Crl scaricata da internet aggiunta in memoria");
                    }
                  } else {
                    DiskCacheEntry entry = new DiskCacheEntry(uri[i], parameters.PAR_CERTSSTORE + "/CRL", id);
                    try {
                      iret = entry.refresh();
                    } catch (Exception e) {
                      // An exception during refresh is reported as 119. A return of 1 is also
                      // treated as a failed download.
                      iret = parameters.CRL_NULL;
                      errore = true;
                    }

                    if (iret == 1) {
                      errore = true;
                    }
                    if (errore == false) {
                      CTLog.log6("=========Crl scaricata direttamente da internet no proxy");
                      // refresh saved the file as <id>.crl in the CRL directory, so it is read
                      // back from there.
                      crl[0] = CRLUtils.getCRLByName(id + ".crl", parameters.PAR_CERTSSTORE + "/CRL");
                      if (crl[0] != null) {
                        // valido la crl e la aggiungo nella gestione in memoria delle crl
                        boolean crl_validation = true;
                        iret = addCrlToHashTable(cert, cert_father, crl[0], id, uri, certsstore, crl_validation, is_subca);
                        if (iret == 0) {
                          CTLog.log3("Scaricata la crl valida " + uri[i] + ", " + id);
                          trovata = true;
                          crlname[0] = id;
                        }
                        CTLog.log6("=========Aggiunta la crl scaricata da internet in memoria");
                      }

                    }
                  }
                }
              } // fine sincronizzazione
            } // if !trovato
          } // uri valido
        } // for crl point

      } // else if per dentro crl in cache  

      /* tutte i tentativi falliti di ritrovare una crl valida */
      if (trovata == false) {
        // Resets crlname on failure. crl[0] may still hold a CRL that was found but did not pass.
        crlname[0] = "";
      }
    } else {
      // 126 means the certificate lists no CRL distribution points.
      iret = parameters.MISSING_CDP; // crl non scaricata perche' non ci sono dentro al certificato i riferimenti al 
      // direttorio dove andare a scaricarle
    }
    return iret;
  }

  /**
   * Verifica se la crl è scaduta in base alla data di scadenza della crl, della data corrente e della scadenza della
   * CA: se la CA è scaduta, la crl resta valida quando la sua scadenza non precede quella della CA.
   *
   * @param crl crl
   * @param cert_father cert_father
   * @param id id
   */
  protected static boolean isCRLexpired(X509CRL crl, X509Certificate cert_father, String id) {
    // data scadenza crl non recente
    final Date today = new Date();
    final Date scadenza_crl = crl.getNextUpdate();
    // Without cert_father the CA is not considered.
    if (cert_father == null)
      return isCRLexpired(crl, id);
    final Date scadenza_CA = cert_father.getNotAfter();

    boolean ca_scaduta_oggi = today.after(scadenza_CA);
    GregorianCalendar GdateScadenza_CA = new GregorianCalendar();
    GregorianCalendar GdateScadenza_Crl = new GregorianCalendar();
    GdateScadenza_CA.setTime(scadenza_CA);
    GdateScadenza_Crl.setTime(scadenza_crl);

    try {
      // verifica validita' crl
      if (today.after(scadenza_crl)) {////data di scadenza crl non recente
        if (ca_scaduta_oggi) {
          // When the CA has also expired, an expired CRL is still accepted if its nextUpdate falls
          // on the same calendar day as the CA's notAfter or later. With CA notAfter on day D, a
          // nextUpdate late on D or on D+2 is accepted, and one on D-1 is not. Days are compared
          // in the default time zone.
          final boolean flag = (GdateScadenza_CA.get(Calendar.YEAR) == GdateScadenza_Crl.get(Calendar.YEAR) && GdateScadenza_CA.get(Calendar.MONTH) == GdateScadenza_Crl.get(Calendar.MONTH) && GdateScadenza_CA.get(Calendar.DATE) == GdateScadenza_Crl.get(Calendar.DATE));
          final boolean flag2 = GdateScadenza_Crl.after(GdateScadenza_CA);
          if (flag || flag2) {
            CTLog.log3("CA scaduta e scadenza crl " + id + " >= scadenza CA. Crl VALIDA");
            return false;
          }
        }
        CTLog.log3("crl " + id + ": SCADUTA il " + GdateScadenza_Crl.getTime());
        return true;
      }
    } catch (Exception e) {
      // se c'è un eccezione su una manipolazione delle date metto un errore
      return true;
    }
    CTLog.log4("crl " + id + ": VALIDA. Scade il " + GdateScadenza_Crl.getTime());
    return false;
  }

  /**
   * Messaggio di errore relativo al numero errore
   */
  public static String getMessage(int i) {
    return getMessage(i, false);
  }

  /**
   * Messaggio di errore relativo al numero errore
   */
  public static String getMessage(int i, boolean print) {
    // Messages come from ReadErrors. print is passed through unchanged.
    return ReadErrors.getMessage(i, print);
  }

}
