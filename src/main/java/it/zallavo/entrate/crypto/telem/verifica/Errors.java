package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.security.cert.X509Certificate;

/**
 * Elenco degli errori riscontrati in una busta. Le informazioni sono gestite in forma numerica o simbolica: il
 * parametro getTipo può valere TIPO_INTERO o TIPO_STRINGA, i metodi getCodicixxx ritornano un vettore di Integer,
 * tutti gli altri restituiscono un vettore di String. I dati relativi alle controfirme sono descritti in un vettore
 * ricorsivamente.
 */
public class Errors {

  /**
   * Errori ritornati come interi.
   */
  public static final int TIPO_INTERO = 0;
  /**
   * Errori ritornati come stringa.
   */
  public static final int TIPO_STRINGA = 1;
  /**
   * Each error list is kept in two forms, String and Integer. A setter fills only the form that
   * matches its input, so the other form keeps whatever it held before. tipo records which form
   * the constructor used.
   */
  private String firmatario = "";
  /**
   * metodo {@link #getErroriFormato()}.
   */
  private String[] format_err_s = null;
  /**
   * metodo {@link #getWarningsFormatoBusta()}.
   */
  private String[] format_warn_s = null;
  /**
   * metodo {@link #getErroriCertificato()}.
   */
  private String[] cert_err_s = null;
  /**
   * metodo {@link #getWarningsFormatoCertificato()}.
   */
  private String[] cert_format_warn_s = null;
  /**
   * metodo {@link #getErroriFormatoCertificato()}.
   */
  private String[] cert_format_err_s = null;
  /**
   * metodo {@link #getWarnings()}.
   */
  private String[] warnings_s = null;
  /**
   * metodo {@link #getCodiciWarnings()}.
   */
  private Integer[] warnings_i = null;
  /**
   * metodo {@link #getErroriMarca()}.
   */
  private Errors errori_marca = null;
  /**
   * metodo {@link #getCodiciErroriCertificato()}.
   */
  private Integer[] cert_err_i = null;
  /**
   * metodo {@link #getCodiciWarningsFormatoCertificato()}.
   */
  private Integer[] cert_format_warn_i = null;
  /**
   * metodo {@link #getCodiciErroriFormatoCertificato()}.
   */
  private Integer[] cert_format_err_i = null;
  /**
   * metodo {@link #getCodiciErroriFormato()}.
   */
  private Integer[] format_err_i = null;
  /**
   * metodo {@link #getCodiciWarningsFormatoBusta()}.
   */
  private Integer[] format_warn_i = null;
  /**
   * metodo {@link #getListCounterSigners()}.
   */
  private Errors[] errori_controfirme = null;
  /**
   * Riferimento al certificato del firmatario.
   */
  protected X509Certificate certificato = null;
  /**
   * numero di errori totali nella busta.
   */
  public int count_errori = 0;
  /**
   * numero di warnings di formati nella busta.
   */
  public int count_warnings = 0;

  /**
   * Defaults to TIPO_STRINGA, so Errors(String id) yields the string type. Only the Integer[]
   * constructor or setTipo switches it to TIPO_INTERO.
   */
  private int tipo = TIPO_STRINGA;

  /**
   * Crea l'oggetto per contenere gli errori di una firma/controfirma
   *
   * @param _firmatario Firmatario (dominio) dall'oggetto in questione
   * @param _cert_err Certificati come repertorio degli errori (interi)
   * @param _format_err Formato busta come repertorio degli errori
   * @param _warnings Warning come repertorio degli errori
   */
  public Errors(String _firmatario, Integer[] _cert_err, Integer[] _format_err, Integer[] _warnings) {
    cert_err_i = _cert_err;
    format_err_i = _format_err;
    warnings_i = _warnings;
    firmatario = _firmatario;
    tipo = TIPO_INTERO;
  }

  /**
   * Crea l'oggetto per contenere gli errori di una firma/controfirma
   * (in forma di stringa).
   *
   * @param _firmatario Firmatario (dominio) dall'oggetto in questione
   * @param _cert_err Certificati errori
   * @param _format_err Formato busta
   * @param _warnings Warning
   */
  public Errors(String _firmatario, String[] _cert_err, String[] _format_err, String[] _warnings) {
    cert_err_s = _cert_err;
    format_err_s = _format_err;
    warnings_s = _warnings;
    firmatario = _firmatario;
    tipo = TIPO_STRINGA;
  }

  /**
   * Set warnings.
   *
   * @param _errori errori
   */
  public void setCertificateFormatWarnings(Object[] _errori) {
    // The first element picks the form. The array's runtime type must then be Integer[] or
    // String[]: an Object[] that holds Integers fails the cast with ClassCastException. An empty
    // array clears both forms, and a null array throws NullPointerException.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        cert_format_warn_i = (Integer[]) _errori;
      } else {
        cert_format_warn_s = (String[]) _errori;
      }
    } else {
      cert_format_warn_s = null;
      cert_format_warn_i = null;
    }
  }

  /**
   * Set warnings.
   *
   * @param _errori errori
   */
  public void setFormatWarnings(Object[] _errori) {
    // Same rule as setCertificateFormatWarnings: the first element picks the form, and an empty
    // array clears both forms.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        format_warn_i = (Integer[]) _errori;
      } else {
        format_warn_s = (String[]) _errori;
      }
    } else {
      format_warn_s = null;
      format_warn_i = null;
    }
  }

  /**
   * Costruisce un oggetto completo di firmatario
   */
  public Errors(String id) {
    firmatario = id;
  }

  /**
   * Restitusce il tipo
   *
   * @return tipo errori, intero o stringa
   */
  public int getTipo(int _tipo) {
    // The argument is ignored. The value comes only from the constructor or setTipo.
    return tipo;
  }

  /**
   * Restituisce il numero di errori
   *
   * @return numero di errori
   */
  public int getNumErrori() {
    // count_errori is set only through setNumErrori or the public field. It is not derived from
    // the error arrays, so it can differ from their lengths.
    return count_errori;
  }

  /**
   * Restituisce il numero di warning
   *
   * @return numero di warning
   */
  public int getNumWarnings() {
    return count_warnings;
  }

  /**
   * Restituisce l'elenco delle controfirme
   *
   * @return elenco di Errors
   */
  public Errors[] getListCounterSigners() {
    return errori_controfirme;
  }

  /**
   * Setta il tipo di errori (viene accettato solo TIPO_INTERO)
   */
  public void setTipo(int _tipo) {
    // Any other value is ignored, so once TIPO_INTERO is set the object cannot return to
    // TIPO_STRINGA.
    if (_tipo == TIPO_INTERO) {
      tipo = _tipo;
    }
  }

  /**
   * Restituisce il firmatario.
   *
   * @return id del firmatario associato alla busta
   */
  public String getFirmatario() {
    return this.firmatario;
  }

  /**
   * setta il firmatario della busta o della firma/controfirma
   */
  public void setFirmatario(String value) {
    this.firmatario = value;
  }

  /**
   * Restituisce gli errori ritornati dall'algoritmo di validazione del
   * certificato del firmatario della busta.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  public String[] getErroriCertificato() {
    return cert_err_s;
  }

  /**
   * Restituisce gli errori ritornati dall'algoritmo di validazione del formato
   * del certificato del firmatario della busta.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  public String[] getErroriFormatoCertificato() {
    return cert_format_err_s;
  }

  /**
   * Restituisce i codici degli errori ritornati dall'algoritmo di validazione del
   * certificato del firmatario della busta.
   *
   * @return un vettore di Integer con i codici degli errori del certificato
   */
  public Object[] getCodiciErroriCertificato() {
    // Declared as Object[], but it returns the Integer[] field as stored by the constructor or
    // setter.
    return cert_err_i;
  }

  /**
   * Restituisce i codici degli errori ritornati dall'algoritmo di validazione del formato
   * del certificato del firmatario della busta.
   *
   * @return un vettore di Integer con i codici degli errori del formato del
   * certificato
   */
  public Object[] getCodiciErroriFormatoCertificato() {
    return cert_format_err_i;
  }

  /**
   * Restituisce il puntatore agli errori riscontrati nella marca temporale.
   *
   * @return un elemento di tipo Errors con gli errori riscontrati nella marca
   * temporale.
   */
  public Errors getErroriMarca() {
    return errori_marca;
  }

  /**
   * ritorna il certificato del firmatario
   *
   * @return certificato
   */
  public X509Certificate getCertificato() {
    return certificato;
  }

  /**
   * Setta errori del certificato
   *
   * @param _errori errori
   */
  public void setErroriCertificato(Object[] _errori) {
    // The first element picks the form, and an empty array clears both. The array must be an
    // Integer[] or String[] at runtime.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        cert_err_i = (Integer[]) _errori;
      } else {
        cert_err_s = (String[]) _errori;
      }
    } else {
      cert_err_s = null;
      cert_err_i = null;
    }
  }

  /**
   * Aggiunge controfirme
   *
   * @param _errori errori
   */
  public void setListCounterSigners(Errors[] _errori) {
    errori_controfirme = _errori;
  }

  /**
   * Aggiunge gli errori del formato del certificato
   *
   * @param _errori errori
   */
  public void setErroriFormatoCertificato(Object[] _errori) {
    // Same rule: the first element picks the form, and an empty array clears both.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        cert_format_err_i = (Integer[]) _errori;
      } else {
        cert_format_err_s = (String[]) _errori;
      }
    } else {
      cert_format_err_s = null;
      cert_format_err_i = null;
    }
  }

  /**
   * Aggiunge Warning del formato busta
   *
   * @param _errori errori
   */
  public void setWarnings(Object[] _errori) {
    // Fills warnings_i or warnings_s. getWarnings and getCodiciWarnings read these, not the format
    // warnings of the envelope or certificate.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        warnings_i = (Integer[]) _errori;
      } else {
        warnings_s = (String[]) _errori;
      }
    } else {
      warnings_s = null;
      warnings_i = null;
    }
  }

  /**
   * Aggiunge i messaggi di errore per il formato della busta
   *
   * @param _errori errori
   */
  public void setErroriFormato(Object[] _errori) {
    // Same rule: the first element picks the form, and an empty array clears both.
    if (_errori.length > 0) {
      if (_errori[0] instanceof Integer) {
        format_err_i = (Integer[]) _errori;
      } else {
        format_err_s = (String[]) _errori;
      }
    } else {
      format_err_s = null;
      format_err_i = null;
    }
  }

  /**
   * Restituisce gli errori ritornati dall'algoritmo di validazione del formato
   * della busta.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  public String[] getErroriFormato() {
    return format_err_s;
  }

  /**
   * Restituisce il codici errori ritornati dall'algoritmo di validazione del
   * formato della busta.
   *
   * @return un vettore di Integer con i codici degli errori del formato della
   * busta
   */
  public Integer[] getCodiciErroriFormato() {
    return format_err_i;
  }

  /**
   * Restituisce i Warning ritornati dall'algoritmo di validazione del formato
   * della busta.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  @Deprecated
  public String[] getWarnings() {
    // Writes to standard output on every call, bypassing CTLog.
    System.out.println("Il metodo getWarnings metodo \u00c3\u00a8 deprecato ed \u00c3\u00a8 sostituito da getWarningsFormatoBusta e getWarningsFormatoCertificato");
    return warnings_s;
  }

  /**
   * Restituisce i Warning ritornati dall'algoritmo di validazione del formato
   * del certificato.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  public String[] getWarningsFormatoCertificato() {
    return cert_format_warn_s;
  }

  /**
   * Restituisce i Warning ritornati dall'algoritmo di validazione del formato
   * della busta.
   *
   * @return un vettore di String con gli errori riscontrati
   */
  public String[] getWarningsFormatoBusta() {
    return format_warn_s;
  }

  /**
   * Restituisce i codici dei Warning ritornati dall'algoritmo di validazione del formato
   * della busta.
   *
   * @return un vettore di Integer con i codici dei warning
   */
  public Integer[] getCodiciWarningsFormatoBusta() {
    return format_warn_i;
  }

  /**
   * Restituisce i codici dei Warning ritornati dall'algoritmo di validazione del formato
   * del certificato.
   *
   * @return un vettore di Integer con i codici dei warning
   */
  public Integer[] getCodiciWarningsFormatoCertificato() {
    return cert_format_warn_i;
  }

  /**
   * Restituisce i codici dei Warning ritornati dall'algoritmo di validazione del formato
   * della busta.
   *
   * @return un vettore di Integer con i codici dei warning
   */
  public Integer[] getCodiciWarnings() {
    return warnings_i;
  }

  /**
   * Setta il numero errori nei dati della busta
   *
   * @param num_errori errori
   */
  public void setNumErrori(int num_errori) {
    count_errori = num_errori;
  }

  /**
   * Setta il numero di warnings nei dati della busta
   *
   * @param num_warnings warnings
   */
  public void setNumWarnings(int num_warnings) {
    count_warnings = num_warnings;
  }

  /**
   * Serve per aggiungere quel che riguarda la marca temporale se esiste
   *
   * @param errors errori
   */
  public void setErroriMarca(Errors errors) {
    errori_marca = errors;
  }

  /**
   * Imposta il riferimento al certificato del firmatario.
   *
   * @param cert referenza al certificato
   */
  public void setCertificato(X509Certificate cert) {
    this.certificato = cert;
  }

  /**
   * Restituisce il firmatario
   *
   * @return firmatario
   */
  @Override
  public String toString() {
    return firmatario;
  }

  /**
   * Dump Errors
   */
  public void print() {
    // Only cert_err_s, cert_format_err_s, format_err_s and warnings_s are logged. Integer codes,
    // the other warning lists and counter-signers are not printed.
    int count = 0;
    if (cert_err_s != null) {
      count = cert_err_s.length;

      CTLog.log3(count
              + " errori di certificato: ");
      for (int i = 0; i < count; i++) {
        CTLog.log3("             " + cert_err_s[i]);
      }
    }
    if (cert_format_err_s != null) {
      count = cert_format_err_s.length;
      CTLog.log3(count
              + " errori di formato certificato: " + count);
      for (int i = 0; i < count; i++) {
        CTLog.log3("             " + cert_format_err_s[i]);
      }
    }

    if (format_err_s != null) {
      count = format_err_s.length;
      CTLog.log3(count
              + " errori di formato: " + count);
      for (int i = 0; i < count; i++) {
        CTLog.log3("             " + format_err_s[i]);
      }
    }

    if (warnings_s != null) {
      count = warnings_s.length;

      CTLog.log3(count + " warning di formato: " + count);
      for (int i = 0; i < count; i++) {
        CTLog.log3("             " + warnings_s[i]);

      }

    }

    if (errori_marca != null) {
      CTLog.log3(
              "Errori marca temporale di " + firmatario + ": ");
      // Recurses into the timestamp's own Errors, which logs its lists by the same rules.
      errori_marca.print();
    }

  }
}
