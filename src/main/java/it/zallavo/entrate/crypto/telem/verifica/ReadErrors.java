/*
 * Turns the integer result codes of signature, certificate, CRL, OCSP and timestamp checks into
 * Italian descriptions, or writes the whole catalogue of codes to CTLog.log3. The single static
 * method walks a fixed sequence of blocks from top to bottom. Each block first stores one
 * description in a local variable. It then either logs that text under a label (listing mode) or
 * returns it when errorCode equals one parameters constant (lookup mode). No fields are kept
 * between calls, so calls need no set-up and no particular order, and the result is a description,
 * a fallback text naming the unrecognised code, or the asterisk separator line.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

/**
 * Holds no instance members, only the static lookup, so callers use ReadErrors.getMessage
 * directly. Being abstract, it cannot be created with new ReadErrors().
 */
public abstract class ReadErrors {

  /**
   * Returns the description of the given error code. When {@code codici} is true the code is
   * ignored: every known code is logged and the separator line is returned instead.
   */
  public static String getMessage(int errorCode, boolean codici) {

    // Declared without an initializer because every path assigns it before the first read. Each
    // block overwrites it, so at any point it holds only the current block's text, and the same
    // string serves both the log line and the return value.
    String oMessage;

    // In listing mode the asterisk line is logged before any entry. The identical literal is
    // returned at the end of the method, so a listing call both starts and finishes with that
    // separator.
    if (codici) {
      CTLog.log3("**************************");
    }

    // Every block below has the same shape: assign the text, then, if codici is set, log
    // "label#text"; otherwise compare errorCode and return the text on a match. Because the
    // comparison sits in an else-if, listing mode never reads errorCode and never returns early,
    // so every block runs and logs exactly one line.
    oMessage = "Corretto";

    // Worked case: getMessage(parameters.RES_OK, false) returns "Corretto" right here and no later
    // block runs. getMessage(anything, true) instead logs "0-RES_OK#Corretto" and falls through to
    // the next block.
    if (codici) {
      CTLog.log3("0-RES_OK#" + oMessage);
    } else if (errorCode == parameters.RES_OK) {
      return oMessage;
    }

    // Blocks are tried strictly top to bottom and the first equal constant wins. If two parameters
    // constants ever held the same value, the earlier block's text would be returned, and the
    // later block would only show up in the listing.
    oMessage = "Non corretto";

    if (codici) {
      CTLog.log3("1-RES_KO#" + oMessage);
    } else if (errorCode == parameters.RES_KO) {
      return oMessage;
    }

    // The number before the hyphen in each label is plain text inside a string literal. Lookup
    // uses only the parameters constant, so editing a label changes what the listing prints but
    // never which code matches.
    oMessage = "Policy non riconosciuta";
    if (codici) {
      CTLog.log3("3-POL_NULL#" + oMessage);
    } else if (errorCode == parameters.POL_NULL) {
      return oMessage;
    }

    // For a code near the end of the chain, lookup mode performs one comparison per preceding
    // block before reaching its own. The cost grows linearly with the position of the block, and
    // nothing is cached between calls.
    oMessage = "Errore di inizializzazione";
    if (codici) {
      CTLog.log3("4-INIT_ERR#" + oMessage);
    } else if (errorCode == parameters.INIT_ERR) {
      return oMessage;
    }

    oMessage = "Oggetto sconosciuto";
    if (codici) {
      CTLog.log3("5-UNKNOWN_OBJECT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_OBJECT) {
      return oMessage;
    }

    // Listing order follows the order of the blocks, not the label numbers. For example, the entry
    // labelled 8 for INTERNAL_ERROR is printed before the one labelled 7 for UNKNOWN_CODE, so a
    // reader of the log should not expect numeric order.
    oMessage = "Formato data non previsto";
    if (codici) {
      CTLog.log3("6-DATE_FORMAT_ERR#" + oMessage);
    } else if (errorCode == parameters.DATE_FORMAT_ERR) {
      return oMessage;
    }

    oMessage = "errore interno";
    if (codici) {
      CTLog.log3("8-INTERNAL_ERROR#" + oMessage);
    } else if (errorCode == parameters.INTERNAL_ERROR) {
      return oMessage;
    }

    oMessage = "Codice di ritorno non previsto";
    if (codici) {
      CTLog.log3("7-UNKNOWN_CODE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CODE) {
      return oMessage;
    }

    // This text and the run of "non valutato/a" texts further down describe a check that produced
    // no verdict, as opposed to a check that failed. Each of them is matched by its own UNKNOWN_*
    // constant.
    oMessage = "Non valutato";
    if (codici) {
      CTLog.log3("19-UNKNOWN#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN) {
      return oMessage;
    }

    oMessage = "Presenza marca temporale non valutata";
    if (codici) {
      CTLog.log3("39-UNKNOWN_TIMESTAMP#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_TIMESTAMP) {
      return oMessage;
    }

    oMessage = "Errore calcolo hash";
    if (codici) {
      CTLog.log3("23-ERR_CALCOLO_HASH#" + oMessage);
    } else if (errorCode == 1) {
      return oMessage;
    }

    oMessage = "Errore servizio firma remota";
    if (codici) {
      CTLog.log3("33-ERR_SERVIZIO_FIRMA_REMOTA#" + oMessage);
    } else if (errorCode == 1) {
      return oMessage;
    }

    oMessage = "Errore comunicazione servizio firma remota";
    if (codici) {
      CTLog.log3("34-ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA#" + oMessage);
    } else if (errorCode == 1) {
      return oMessage;
    }

    // A new code is added by inserting a block of the same shape anywhere before the final
    // separator check. Its position decides both where it appears in the listing and its priority
    // over any earlier constant with the same value, and it needs both the log branch and the
    // compare branch.
    oMessage = "Integrita' della firma non valutata";
    if (codici) {
      CTLog.log3("20-UNKNOWN_SIGNATURE_INTEGRIT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_SIGNATURE_INTEGRITY) {
      return oMessage;
    }

    oMessage = "Scadenza del certificato non valutata";
    if (codici) {
      CTLog.log3("21-UNKNOWN_CERTIFICATE_EXPIRATIO#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CERTIFICATE_EXPIRATION) {
      return oMessage;
    }

    oMessage = "Attendibilita' del certificato non valutata";
    if (codici) {
      CTLog.log3("22-UNKNOWN_CERTIFICATE_TRUST_STATE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CERTIFICATE_TRUST_STATE) {
      return oMessage;
    }

    oMessage = "Authority key identifier non valutato";
    if (codici) {
      CTLog.log3("23-UNKNOWN_AUTHORITY_KEY_IDENTIFIER#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER) {
      return oMessage;
    }

    oMessage = "Stato di revoca del certificato non valutato";
    if (codici) {
      CTLog.log3("24-UNKNOWN_CERTIFICATE_REVOCATION_STATUS#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS) {
      return oMessage;
    }

    oMessage = "Adeguatezza del keyusage non valutata";
    if (codici) {
      CTLog.log3("25-UNKNOWN_KEY_USAGE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_KEY_USAGE) {
      return oMessage;
    }

    oMessage = "Formato di firma non valutato";
    if (codici) {
      CTLog.log3("26-UNKNOWN_SIGNATURE_FORMAT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_SIGNATURE_FORMAT) {
      return oMessage;
    }

    oMessage = "Algoritmo di digest non valutato";
    if (codici) {
      CTLog.log3("27-UNKNOWN_DIGEST_ALGORITHM#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_DIGEST_ALGORITHM) {
      return oMessage;
    }

    oMessage = "Algoritmo di encryption non valutato";
    if (codici) {
      CTLog.log3("28-UNKNOWN_ENCRYPTION_ALGORITH#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_ENCRYPTION_ALGORITHM) {
      return oMessage;
    }

    oMessage = "Signing certificate non valutato";
    if (codici) {
      CTLog.log3("29-UNKNOWN_SIGNING_CERTIFICATE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_SIGNING_CERTIFICATE) {
      return oMessage;
    }

    // Three signing-certificate outcomes follow, one after another: both versions present at once,
    // none found, and evaluation error. Each returns its own text when errorCode equals the
    // matching constant.
    oMessage = "Signing certificate V1 e V2 non devono essere presenti contemporaneamente";
    if (codici) {
      CTLog.log3("338-ERR_SCV1_SCV2_FOUND#" + oMessage);
    } else if (errorCode == parameters.ERR_SCV1_SCV2_FOUND) {
      return oMessage;
    }

    oMessage = "Signing certificate non trovato";
    if (codici) {
      CTLog.log3("337-SIGNING_CERTIFICATE_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERTIFICATE_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Errore valutazione Signing Certificate";
    if (codici) {
      CTLog.log3("339-ERR_SIGNING_CERTIFICATE#" + oMessage);
    } else if (errorCode == parameters.ERR_SIGNING_CERTIFICATE) {
      return oMessage;
    }

    // Like the block above, this is one of the "not evaluated" texts. A caller receiving it can
    // tell that the extended key usage step did not reach a verdict, which is a different outcome
    // from the EXTENDED_KEYUSAGE_* failures described further down.
    oMessage = "Extended keyusage non valutato";
    if (codici) {
      CTLog.log3("30-UNKNOWN_EXTENDED_KEYUSAGE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_EXTENDED_KEYUSAGE) {
      return oMessage;
    }

    oMessage = "Identificativo dell'utente non valutato";
    if (codici) {
      CTLog.log3("31-UNKNOWN_USER_IDENTITY#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_USER_IDENTITY) {
      return oMessage;
    }

    oMessage = "QCStatement non valutati";
    if (codici) {
      CTLog.log3("32-UNKNOWN_QCSTATEMENT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_QCSTATEMENT) {
      return oMessage;
    }

    oMessage = "Certificate Policy non valutata";
    if (codici) {
      CTLog.log3("33-UNKNOWN_CERTIFICATEPOLICY#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CERTIFICATEPOLICY) {
      return oMessage;
    }

    oMessage = "User Notice non valutato";
    if (codici) {
      CTLog.log3("34-UNKNOWN_USER_NOTICE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_USER_NOTICE) {
      return oMessage;
    }

    oMessage = "OID della CNS non valutati";
    if (codici) {
      CTLog.log3("35-UNKNOWN_OID_CNS#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_OID_CNS) {
      return oMessage;
    }

    oMessage = "Corrispondenza al documento non valutata";
    if (codici) {
      CTLog.log3("36-UNKNOWN_DOCUMENT_CORRISPONDENCE#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE) {
      return oMessage;
    }

    oMessage = "Fingerprint non valutato";
    if (codici) {
      CTLog.log3("37-UNKNOWN_FINGERPRINT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_FINGERPRINT) {
      return oMessage;
    }

    oMessage = "Formato del certificato non valutato";
    if (codici) {
      CTLog.log3("38-UNKNOWN_CERTIFICATE_FORMAT#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_CERTIFICATE_FORMAT) {
      return oMessage;
    }

    oMessage = "Altri errori di formato non valutati";
    if (codici) {
      CTLog.log3("40-UNKNOWN_OTHERFORMATERROR#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_OTHERFORMATERROR) {
      return oMessage;
    }

    oMessage = "SigningTime non valutato";
    if (codici) {
      CTLog.log3("41-UNKNOWN_SIGNINGTIME#" + oMessage);
    } else if (errorCode == parameters.UNKNOWN_SIGNINGTIME) {
      return oMessage;
    }

    // From here the texts describe concrete failures of the signer certificate: not trusted, not
    // intact, and then the OCSP responder trust problem. Each is returned only on an exact match
    // with its constant.
    oMessage = "Certificato non attendibile";
    if (codici) {
      CTLog.log3("81-CERTIFICATE_NOT_TRUSTED#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_NOT_TRUSTED) {
      return oMessage;
    }

    oMessage = "certificato non integro";
    if (codici) {
      CTLog.log3("84-CERTIFICATE_INTEGRITY_FAIL#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_INTEGRITY_FAIL) {
      return oMessage;
    }

    oMessage = "Certificato ocsp responder non attendibile";
    if (codici) {
      CTLog.log3("209-CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED) {
      return oMessage;
    }

    oMessage = "firma risposta ocsp non integra";
    if (codici) {
      CTLog.log3("404-OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED) {
      return oMessage;
    }

    // A generic OCSP error text comes first, followed by the specific OCSP status blocks. This
    // block is matched only by its own constant, so callers that pass one of the specific codes
    // below get the specific text instead.
    oMessage = "errore generico ocsp";
    if (codici) {
      CTLog.log3("206-OCSP_ERR#" + oMessage);
    } else if (errorCode == parameters.OCSP_ERR) {
      return oMessage;
    }

    // In these OCSP status blocks the description is the constant's name itself. The listing logs
    // only the label, with no "#" and text. For example, lookup returns "OCSP_TRY_LATER", while
    // the listing line reads "214-OCSP_TRY_LATER".
    oMessage = "OCSP_INTERNAL_ERROR";
    if (codici) {
      CTLog.log3("210-OCSP_INTERNAL_ERROR");
    } else if (errorCode == parameters.OCSP_INTERNAL_ERROR) {
      return oMessage;
    }

    oMessage = "OCSP_MALFORMED_REQUEST";
    if (codici) {
      CTLog.log3("211-OCSP_MALFORMED_REQUEST");
    } else if (errorCode == parameters.OCSP_MALFORMED_REQUEST) {
      return oMessage;
    }

    oMessage = "OCSP_UNAUTHORIZED";
    if (codici) {
      CTLog.log3("212-OCSP_UNAUTHORIZED");
    } else if (errorCode == parameters.OCSP_UNAUTHORIZED) {
      return oMessage;
    }

    oMessage = "OCSP_SIG_REQUIRED";
    if (codici) {
      CTLog.log3("213-OCSP_SIG_REQUIRED");
    } else if (errorCode == parameters.OCSP_SIG_REQUIRED) {
      return oMessage;
    }

    oMessage = "OCSP_TRY_LATER";
    if (codici) {
      CTLog.log3("214-OCSP_TRY_LATER");
    } else if (errorCode == parameters.OCSP_TRY_LATER) {
      return oMessage;
    }

    // The remaining OCSP outcomes cover a download error, a response that could not be read, a
    // certificate with no OCSP URL, and an "unknown" status returned by the responder. The text of
    // each names its case directly.
    oMessage = "Errore ocsp (404)";
    if (codici) {
      CTLog.log3("207-OCSP_CRLGW_ERR#" + oMessage);
    } else if (errorCode == parameters.OCSP_CRLGW_ERR) {
      return oMessage;
    }

    oMessage = "Errore lettura rispostat ocsp";
    if (codici) {
      CTLog.log3("208-OCSP_RESPONSE_ERR#" + oMessage);
    } else if (errorCode == parameters.OCSP_RESPONSE_ERR) {
      return oMessage;
    }

    oMessage = "Url ocsp non trovata";
    if (codici) {
      CTLog.log3("127-MISSING_OCSP_URL#" + oMessage);
    } else if (errorCode == parameters.MISSING_OCSP_URL) {
      return oMessage;
    }

    oMessage = "Stato unknown (ocsp)";
    if (codici) {
      CTLog.log3("106-CERTIFICATE_STATUS_OCSP_UNKNOWN#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_STATUS_OCSP_UNKNOWN) {
      return oMessage;
    }

    // The next blocks cover the validity period of the signer certificate and then that of the
    // issuing CA. Not-yet-valid and expired are separate codes and texts, so a caller can
    // distinguish a certificate used too early from one used too late.
    oMessage = "Certificato non ancora valido";
    if (codici) {
      CTLog.log3("82-CERTIFICATE_NOT_YET_VALID#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_NOT_YET_VALID) {
      return oMessage;
    }

    oMessage = "Certificato scaduto";
    if (codici) {
      CTLog.log3("83-CERTIFICATE_EXPIRED#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_EXPIRED) {
      return oMessage;
    }

    oMessage = "Estensione Certificate Policy non presente";
    if (codici) {
      CTLog.log3("85-CERTIFICATE_POLICY_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_POLICY_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "URI del CPS non trovata";
    if (codici) {
      CTLog.log3("86-CERTIFICATE_POLICY_URI_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_POLICY_URI_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Certification Authorithy non ancora valida";
    if (codici) {
      CTLog.log3("87-CA_CERTIFICATE_NOT_YET_VALID#" + oMessage);
    } else if (errorCode == parameters.CA_CERTIFICATE_NOT_YET_VALID) {
      return oMessage;
    }

    oMessage = "Certification Authorithy scaduta";
    if (codici) {
      CTLog.log3("88-CA_CERTIFICATE_EXPIRED#" + oMessage);
    } else if (errorCode == parameters.CA_CERTIFICATE_EXPIRED) {
      return oMessage;
    }

    oMessage = "Certification Authority non attendibile";
    if (codici) {
      CTLog.log3("89-CA_NOT_TRUSTED#" + oMessage);
    } else if (errorCode == parameters.CA_NOT_TRUSTED) {
      return oMessage;
    }

    oMessage = "Certificato non conforme ai profili richiesti";
    if (codici) {
      CTLog.log3("92-NO_COMPLIANT_PROFILE_FOUND#" + oMessage);
    } else if (errorCode == parameters.NO_COMPLIANT_PROFILE_FOUND) {
      return oMessage;
    }

    oMessage = "Certification Authority non trovata nel certpath";
    if (codici) {
      CTLog.log3("91-ROOT_CA_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.LAST_CA_NOT_FOUND) {
      return oMessage;
    }

    oMessage =
        "Controllo del fingerprint del certifiato di firma dell'archivio dei certificatori fallito";
    if (codici) {
      CTLog.log3("90-FINGERPRINT_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.FINGERPRINT_CHECK_FAILED) {
      return oMessage;
    }

    // Revocation-related texts follow: CA revoked, certificate on hold, certificate revoked. The
    // first of these concerns the issuing CA, while the other two concern the signer certificate
    // itself.
    oMessage = "Certificato della CA revocato";
    if (codici) {
      CTLog.log3("109-CERTIFICATE_CA_REVOKED#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_CA_REVOKED) {
      return oMessage;
    }

    oMessage = "Certificato sospeso";
    if (codici) {
      CTLog.log3("110-CERTIFICATE_HOLD#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_HOLD) {
      return oMessage;
    }

    oMessage = "Certificato revocato";
    if (codici) {
      CTLog.log3("111-CERTIFICATE_REVOKED#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_REVOKED) {
      return oMessage;
    }

    // This text and "Crl valida" further down describe positive or informational outcomes. The
    // same lookup therefore serves status codes as well as errors, and the returned string alone
    // does not say whether the code meant a failure.
    oMessage = "Certificato di firma verificata";
    if (codici) {
      CTLog.log3("107-CERTIFICATE_FIRMA_VERIFICATA#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_FIRMA_VERIFICATA) {
      return oMessage;
    }

    // Checks on the CRL itself follow: validity window, integrity, issuer trust, availability,
    // distribution point, issuer and IDP mismatches, and parsing. Each block is matched
    // independently by its own constant.
    oMessage = "Crl non ancora valida";
    if (codici) {
      CTLog.log3("114-CRL_NOT_YET_VALID#" + oMessage);
    } else if (errorCode == parameters.CRL_NOT_YET_VALID) {
      return oMessage;
    }

    oMessage = "Crl scaduta";
    if (codici) {
      CTLog.log3("116-CRL_EXPIRED#" + oMessage);
    } else if (errorCode == parameters.CRL_EXPIRED) {
      return oMessage;
    }

    oMessage = "Crl non integra";
    if (codici) {
      CTLog.log3("117-CRL_NOT_TRUSTED#" + oMessage);
    } else if (errorCode == parameters.CRL_NOT_TRUSTED) {
      return oMessage;
    }

    oMessage = "Crl non attendibile";
    if (codici) {
      CTLog.log3("118-CRL_ISSUER_NOT_TRUSTED#" + oMessage);
    } else if (errorCode == parameters.CRL_ISSUER_NOT_TRUSTED) {
      return oMessage;
    }

    oMessage = "Crl non disponibile";
    if (codici) {
      CTLog.log3("119-CRL_NULL#" + oMessage);
    } else if (errorCode == parameters.CRL_NULL) {
      return oMessage;
    }

    oMessage = "Crl valida";
    if (codici) {
      CTLog.log3("120-CRL_VALID#" + oMessage);
    } else if (errorCode == parameters.CRL_VALID) {
      return oMessage;
    }

    oMessage = "CDP non presente";
    if (codici) {
      CTLog.log3("126-MISSING_CDP#" + oMessage);
    } else if (errorCode == parameters.MISSING_CDP) {
      return oMessage;
    }

    oMessage = "La CA emettitrice della CRL differisce da quella del certificato";
    if (codici) {
      CTLog.log3("122-CRL_ISSUER_MISMATCH#" + oMessage);
    } else if (errorCode == parameters.CRL_ISSUER_MISMATCH) {
      return oMessage;
    }

    oMessage = "L'IDP della crl non corrisponde a uno dei CDP del certificato";
    if (codici) {
      CTLog.log3("123-CRL_IDP_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.CRL_IDP_NOT_EXPECTED) {
      return oMessage;
    }

    oMessage = "Crl non consistente";
    if (codici) {
      CTLog.log3("125-CRL_PARSING_ERROR#" + oMessage);
    } else if (errorCode == parameters.CRL_PARSING_ERROR) {
      return oMessage;
    }

    // Socket timeouts are split into connection and read phases, with separate codes. This lets a
    // caller see whether the remote host was never reached or stopped answering during the
    // transfer.
    oMessage = "Timeout su apertura socket";
    if (codici) {
      CTLog.log3("807-ERR_SOCKET_CONNECTION_TIMEOUT#" + oMessage);
    } else if (errorCode == parameters.ERR_SOCKET_CONNECTION_TIMEOUT) {
      return oMessage;
    }

    oMessage = "Timeout su read socket";
    if (codici) {
      CTLog.log3("808-ERR_SOCKET_READ_TIMEOUT#" + oMessage);
    } else if (errorCode == parameters.ERR_SOCKET_READ_TIMEOUT) {
      return oMessage;
    }

    // The literal is one string split only for line length. It is returned whole in lookup mode
    // and appears whole after "#" in the listing.
    oMessage =
        "La data di verifica e' antecedente a quella indicata dall'estensione ExpiredCertsOnCRL della crl. Non sono garantite le informazioni sulla eventuale revoca";
    if (codici) {
      CTLog.log3("112-CRL_EXPIREDCERTSONCRL_EXT_ERROR#" + oMessage);
    } else if (errorCode == parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR) {
      return oMessage;
    }

    oMessage = "signingtime necessario per i certificati di firma verificata";
    if (codici) {
      CTLog.log3("115-UNDEFINED_SIGNING_TIME#" + oMessage);
    } else if (errorCode == parameters.UNDEFINED_SIGNING_TIME) {
      return oMessage;
    }

    // This text is the counterpart of the ExpiredCertsOnCRL message above. That one concerns a
    // verification date earlier than the extension's date; this one concerns an expired
    // certificate on a CRL that lacks the extension. Both carry the warning that revocation
    // information is not guaranteed.
    oMessage =
        "Certificato scaduto ad oggi e estensione ExpiredCertsOnCRL non presente nella crl. Non sono garantite le informazioni sulla eventuale revoca";
    if (codici) {
      CTLog.log3("113-CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR#" + oMessage);
    } else if (errorCode == parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR) {
      return oMessage;
    }

    // User-identifier and extended key usage outcomes follow. The Client Authentication case, the
    // generic absence case and the timeStamping purpose case each have their own constant and
    // text.
    oMessage = "Identificativo utente non individuato";
    if (codici) {
      CTLog.log3("150-USER_ID_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.USER_ID_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Extendend KeyUsage Client Authentication non presente";
    if (codici) {
      CTLog.log3("151-EXTENDED_KEYUSAGE_CAUTH_CNS_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Extendend KeyUsage non presente";
    if (codici) {
      CTLog.log3("153-EXTENDED_KEYUSAGE_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.EXTENDED_KEYUSAGE_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "extended keyusage keyPurposeId=timeStamping non presente";
    if (codici) {
      CTLog.log3("152-EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "UserNotice non presente";
    if (codici) {
      CTLog.log3("154-USER_NOTICE_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.USER_NOTICE_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "UserNotice non conforme alla normativa";
    if (codici) {
      CTLog.log3("155-USER_NOTICE_NOT_COMPLIENT#" + oMessage);
    } else if (errorCode == parameters.USER_NOTICE_NOT_COMPLIENT) {
      return oMessage;
    }

    // Policy OID checks follow. One text requires the CNS-specific OID, the next requires the
    // CIE-specific one, and a third forbids the CNS OID. Lookup keeps them apart only by their
    // constants.
    oMessage = "L'estensione Certificate Policy non presenta un oid specifico per la CNS";
    if (codici) {
      CTLog.log3("183-OID_CNS_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.OID_CNS_CHECK_FAILED) {
      return oMessage;
    }

    oMessage = "L'estensione Certificate Policy non presenta un oid specifico per la CIE";
    if (codici) {
      CTLog.log3("183-OID_CIE_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.OID_CIE_CHECK_FAILED) {
      return oMessage;
    }

    oMessage = "L'estensione Certificate Policy non deve presentare un oid specifico per la CNS";
    if (codici) {
      CTLog.log3("167-OID_CNSLIKE_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.OID_CNSLIKE_CHECK_FAILED) {
      return oMessage;
    }

    oMessage = "L'estensione Authority key identifier non e' presente";
    if (codici) {
      CTLog.log3("157-AUTHORITY_KEY_IDENTIFIER_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.AUTHORITY_KEY_IDENTIFIER_NOT_FOUND) {
      return oMessage;
    }

    // The QCStatements group starts with the whole extension being absent. The blocks after it
    // each name one required statement that was not found, so the returned text identifies the
    // exact element.
    oMessage = "QCStatement non presenti";
    if (codici) {
      CTLog.log3("158-QCSTATEMENT_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.QCSTATEMENT_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "QCstatements non conformi: QCRetention non presente";
    if (codici) {
      CTLog.log3("159-MISSING_QCRETENTION#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCRETENTION) {
      return oMessage;
    }

    oMessage = "QCstatements non conformi: QCCompliance non presente";
    if (codici) {
      CTLog.log3("160-MISSING_QCCOMPLIANCE#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCCOMPLIANCE) {
      return oMessage;
    }

    oMessage = "QCstatements non conformi: QCSSCD non presente";
    if (codici) {
      CTLog.log3("161-MISSING_QCSSCD#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCSSCD) {
      return oMessage;
    }
    
    oMessage = "QCstatements non conformi: MISSING_QCPDS non presente";
    if (codici) {
      CTLog.log3("180-MISSING_QCPDS#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCPDS) {
      return oMessage;
    }
    
    oMessage = "QCstatements non conformi: QCTYPE non presente";
    if (codici) {
      CTLog.log3("178-MISSING_QCTYPE#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCTYPE) {
      return oMessage;
    }
    
    oMessage = "QCstatements non conformi: eSEAL non presente nel QCTYPE";
    if (codici) {
      CTLog.log3("179-MISSING_QCTYPEESEAL#" + oMessage);
    } else if (errorCode == parameters.MISSING_QCTYPEESEAL) {
      return oMessage;
    }

    // Key usage outcomes come in three cases: value not appropriate, flags not allowed, and
    // extension absent. The DN organization check that follows is a separate certificate-content
    // rule.
    oMessage = "keyusage non appropriato";
    if (codici) {
      CTLog.log3("163-KEY_USAGE_NOT_VALID#" + oMessage);
    } else if (errorCode == parameters.KEY_USAGE_NOT_VALID) {
      return oMessage;
    }

    oMessage = "keyusage non ammesso";
    if (codici) {
      CTLog.log3("164-KEY_USAGE_FLAGS_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.KEY_USAGE_FLAGS_NOT_EXPECTED) {
      return oMessage;
    }

    oMessage = "keyusage non presente";
    if (codici) {
      CTLog.log3("165-KEY_USAGE_NULL#" + oMessage);
    } else if (errorCode == parameters.KEY_USAGE_NULL) {
      return oMessage;
    }

    oMessage = "Il DN del certificato non contiene la corretta organization";
    if (codici) {
      CTLog.log3("166-ORGANIZATION_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.ORGANIZATION_NOT_EXPECTED) {
      return oMessage;
    }

    // These texts describe failures when reaching the system that downloads CRLs: timeout, unknown
    // host, connection error, and a download error reported with status 404.
    oMessage = "Scaduto timeout sulla connessione verso il sistema di download delle CRL";
    if (codici) {
      CTLog.log3("200-CRLGW_TIMEOUT#" + oMessage);
    } else if (errorCode == parameters.CRLGW_TIMEOUT) {
      return oMessage;
    }

    oMessage = "Sistema di download delle CRL sconosciuto";
    if (codici) {
      CTLog.log3("201-CRLGW_UNKNOWN_HOST#" + oMessage);
    } else if (errorCode == parameters.CRLGW_UNKNOWN_HOST) {
      return oMessage;
    }

    oMessage = "Errore connessione al sistema di download delle CRL";
    if (codici) {
      CTLog.log3("202-CRLGW_CONNECT_EXCEPTION#" + oMessage);
    } else if (errorCode == parameters.CRLGW_CONNECT_EXCEPTION) {
      return oMessage;
    }

    oMessage = "Errore scarico crl (404)";
    if (codici) {
      CTLog.log3("203-CRLGW_CRL_ERROR#" + oMessage);
    } else if (errorCode == parameters.CRLGW_CRL_ERROR) {
      return oMessage;
    }

    oMessage = "La CA emettitrice della CRL non corrispondente a quella del certificato ";
    if (codici) {
      CTLog.log3("205-CRLGW_ISSUER_NOT_MATCHED#" + oMessage);
    } else if (errorCode == parameters.CRL_ISSUER_NOT_MATCHED) {
      return oMessage;
    }

    // From here the texts concern timestamps and the signature format. They cover the ESSCertID
    // structure, PAdES/CAdES/PKCS7 expectations, and whether a timestamp was found, expected,
    // unexpected or ignored.
    oMessage = "La marca non presenta la struttura esscertid";
    if (codici) {
      CTLog.log3("302-NO_ESSCERTID_TIME_STAMP#" + oMessage);
    } else if (errorCode == parameters.NO_ESSCERTID_TIME_STAMP) {
      return oMessage;
    }

    oMessage = "Formato di firma pades basic, trovata firma CADES";
    if (codici) {
      CTLog.log3("301-CADES_EXPECTED_PKCS7#" + oMessage);
    } else if (errorCode == parameters.CADES_EXPECTED_PKCS7) {
      return oMessage;
    }

    oMessage = "Formato Cades V1, atteso CADES V2";
    if (codici) {
      CTLog.log3("303-CADESV1_EXPECTED_CADES#" + oMessage);
    } else if (errorCode == parameters.CADESV1_EXPECTED_CADES) {
      return oMessage;
    }

    oMessage = "Formato PKCS7, atteso CADES";
    if (codici) {
      CTLog.log3("304-PKCS7_EXPECTED_CADES#" + oMessage);
    } else if (errorCode == parameters.PKCS7_EXPECTED_CADES) {
      return oMessage;
    }

    oMessage = "Il timestamp associato alla firma nel CADES non e' presente";
    if (codici) {
      CTLog.log3("305-TIMESTAMP_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.TIMESTAMP_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Trovato un timestamp associato alla firma del CADES";
    if (codici) {
      CTLog.log3("306-TIMESTAMP_FOUND#" + oMessage);
    } else if (errorCode == parameters.TIMESTAMP_FOUND) {
      return oMessage;
    }

    oMessage = "marca temporale non attesa";
    if (codici) {
      CTLog.log3("307-TIMESTAMP_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.TIMESTAMP_NOT_EXPECTED) {
      return oMessage;
    }

    oMessage = "Il timestamp nel CADES e' ignorato";
    if (codici) {
      CTLog.log3("308-TIMESTAMP_IGNORED#" + oMessage);
    } else if (errorCode == parameters.TIMESTAMP_IGNORED) {
      return oMessage;
    }

    oMessage = "attesa marca temporale";
    if (codici) {
      CTLog.log3("309-TIMESTAMP_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.TIMESTAMP_EXPECTED) {
      return oMessage;
    }

    // The signature-integrity and XAdES structure texts follow. These cover namespace problems,
    // IssuerSerial evaluation, and certificate lookup inside the qualifying properties.
    oMessage = "Integrita' non valutata: errori di formato";
    if (codici) {
      CTLog.log3("402-SIGNATURE_INTEGRITY_FORMAT_ERRORS#" + oMessage);
    } else if (errorCode == parameters.SIGNATURE_INTEGRITY_FORMAT_ERRORS) {
      return oMessage;
    }

    oMessage = "SigningCertificate o Keyinfo non individuato o non definito correttamente";
    if (codici) {
      CTLog.log3("313-NON_CONFORME_IT#" + oMessage);
    } else if (errorCode == parameters.NON_CONFORME_IT) {
      return oMessage;
    }

    oMessage = "Il SigningTime non deve essere presente";
    if (codici) {
      CTLog.log3("315-ERR_SIGNINGTIME_FOUND#" + oMessage);
    } else if (errorCode == parameters.ERR_SIGNINGTIME_FOUND) {
      return oMessage;
    }

    oMessage = "SigningTime non presente";
    if (codici) {
      CTLog.log3("316-ERR_SIGNINGTIME_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.ERR_SIGNINGTIME_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Riscontrati problemi sui namespace";
    if (codici) {
      CTLog.log3("334-ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE#" + oMessage);
    } else if (errorCode == parameters.ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE) {
      return oMessage;
    }

    oMessage = "Firma non XADES";
    if (codici) {
      CTLog.log3("317-NOT_XADES#" + oMessage);
    } else if (errorCode == parameters.NOT_XADES) {
      return oMessage;
    }

    oMessage = "Problemi valutazione IssuerSerial delle QualifyingProperties";
    if (codici) {
      CTLog.log3("318-CERT_ISSUERSERIAL_NOT_MATCH#" + oMessage);
    } else if (errorCode == parameters.CERT_ISSUERSERIAL_NOT_MATCH) {
      return oMessage;
    }

    oMessage = "Certificato non trovato";
    if (codici) {
      CTLog.log3("319-CERT_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.CERT_NOT_FOUND) {
      return oMessage;
    }

    // The signing-certificate consistency texts come next. They cover the wrong verification
    // certificate, an invalid hash algorithm, a hash mismatch, a wrong type reference,
    // IssuerSerial absent from the SID, and an invalid digest algorithm.
    oMessage = "Certificato utilizzato per la verifica della firma non corretto";
    if (codici) {
      CTLog.log3("330-SIGNING_CERT_NOT_VALID#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERT_NOT_VALID) {
      return oMessage;
    }

    oMessage = "Algoritmo di hash contenuto nel Signing Certificate non valido";
    if (codici) {
      CTLog.log3("322-SIGNING_CERT_ALG_NOT_VALID#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERT_ALG_NOT_VALID) {
      return oMessage;
    }

    oMessage =
        "L'hash contenuto nel Signing Certificate non coincide con l'hash del certificato";
    if (codici) {
      CTLog.log3("320-CERTHASH_NOT_MATCH#" + oMessage);
    } else if (errorCode == parameters.CERTHASH_NOT_MATCH) {
      return oMessage;
    }

    oMessage = "Attributo type reference Signing Certificate non corretto";
    if (codici) {
      CTLog.log3("321-SIGNING_CERT_TYPE_NOT_VALID#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERT_TYPE_NOT_VALID) {
      return oMessage;
    }

    oMessage = "IssuerSerial non presenti nel SID del SignerInfo";
    if (codici) {
      CTLog.log3("335-CERT_ISSUERSERIAL_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.CERT_ISSUERSERIAL_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "Algoritmo digest Signing Certificate non corretto";
    if (codici) {
      CTLog.log3("325-DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID#" + oMessage);
    } else if (errorCode == parameters.DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID) {
      return oMessage;
    }

    // Signing Certificate and signed KeyInfo are treated as mutually exclusive: one text is for
    // both being present and the next for neither. The two "corretto" texts after them are the
    // positive outcomes of the same check.
    oMessage = "Signing Certificate e key info firmati non consentiti contemporaneamente";
    if (codici) {
      CTLog.log3("331-SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED) {
      return oMessage;
    }

    oMessage = "Signing Certificate o key info firmato non trovato";
    if (codici) {
      CTLog.log3("336-SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND#" + oMessage);
    } else if (errorCode == parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND) {
      return oMessage;
    }

    oMessage = "KeyInfo corretto";
    if (codici) {
      CTLog.log3("332-TROVATO_KEYINFOFIRMATO#" + oMessage);
    } else if (errorCode == parameters.TROVATO_KEYINFOFIRMATO) {
      return oMessage;
    }

    oMessage = "Signing Certificate Corretto";
    if (codici) {
      CTLog.log3("333-TROVATO_SIGNINGCERTIFICATEFIRMATO#" + oMessage);
    } else if (errorCode == parameters.TROVATO_SIGNINGCERTIFICATEFIRMATO) {
      return oMessage;
    }

    // The digest and encryption algorithm texts separate a digest that is simply invalid from one
    // that is not allowed by the rules, and then cover the encryption algorithm.
    oMessage = "Algoritmo digest non corretto";
    if (codici) {
      CTLog.log3("324-DIGEST_ALGORITHM_INVALID#" + oMessage);
    } else if (errorCode == parameters.DIGEST_ALGORITHM_INVALID) {
      return oMessage;
    }

    oMessage = "Algoritmo di digest non conforme alla normativa";
    if (codici) {
      CTLog.log3("326-DIGEST_ALGORITHM_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.DIGEST_ALGORITHM_NOT_EXPECTED) {
      return oMessage;
    }

    oMessage = "Algoritmo di encryption non corretto";
    if (codici) {
      CTLog.log3("327-ENCRYPTION_ALGORITHM_NOT_EXPECTED#" + oMessage);
    } else if (errorCode == parameters.ENCRYPTION_ALGORITHM_NOT_EXPECTED) {
      return oMessage;
    }

    oMessage = "I dati su cui e' stata apposta la firma non sono presenti nella busta";
    if (codici) {
      CTLog.log3("328-DATA_NOT_IN_CMS#" + oMessage);
    } else if (errorCode == parameters.DATA_NOT_IN_CMS) {
      return oMessage;
    }

    // The final integrity outcomes are: signature not intact, integrity not evaluated because no
    // signer certificate was found, and signed attributes not in order.
    oMessage = "Firma non integra";
    if (codici) {
      CTLog.log3("400-SIGNATURE_INTEGRITY_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.SIGNATURE_INTEGRITY_CHECK_FAILED) {
      return oMessage;
    }

    oMessage = "Integrita' della firma non valutata: certificato di firma non individuato";
    if (codici) {
      CTLog.log3("401-SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT#" + oMessage);
    } else if (errorCode == parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT) {
      return oMessage;
    }

    oMessage = "Signed attributes non ordinati";
    if (codici) {
      CTLog.log3("403-SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES#" + oMessage);
    } else if (errorCode == parameters.SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES) {
      return oMessage;
    }

    oMessage = "Corrispondenza al documento non verificata";
    if (codici) {
      CTLog.log3("329-DOCUMENT_CORRISPONDENCE_NOT_VERIFIED#" + oMessage);
    } else if (errorCode == parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED) {
      return oMessage;
    }

    // Malformed input that is neither PKCS7 nor CAdES gets its own code, separate from the
    // integrity failures above, so format errors and integrity errors can be told apart.
    oMessage = "Il formato di firma non e' un pkcs7 o un cades";
    if (codici) {
      CTLog.log3("607-ERR_MALFORMED_DATA#" + oMessage);
    } else if (errorCode == parameters.ERR_MALFORMED_DATA) {
      return oMessage;
    }

    // These are the last catalogue entries. Any new block must be placed before the separator
    // check that follows. Placed after it, a new block would be unreachable in listing mode
    // because that mode returns first, and would be reached only in lookup mode.
    oMessage = "Integrita' della firma TSD fallita";
    if (codici) {
      CTLog.log3("700-TSD_INTEGRITY_CHECK_FAILED#" + oMessage);
    } else if (errorCode == parameters.TSD_INTEGRITY_CHECK_FAILED) {
      return oMessage;
    }

    oMessage = "Errori durante valutazione integrita' firma TSD";
    if (codici) {
      CTLog.log3("701-TSD_OTHER_FORMAT_ERRORS#" + oMessage);
    } else if (errorCode == parameters.TSD_OTHER_FORMAT_ERRORS) {
      return oMessage;
    }

    // Listing mode always gets here, because every block logged and none returned. It returns the
    // same asterisk line logged at the start, whatever errorCode was passed.
    if (codici) {
      return "**************************";
    }

    // This line is reached only in lookup mode, when errorCode matched no block. The code is
    // appended in decimal: a value of 9999 that equals no constant yields "CODICE DI ERRORE NON
    // RICONOSCIUTO: 9999". The method never returns null.
    return "CODICE DI ERRORE NON RICONOSCIUTO: " + errorCode;

  }

}
