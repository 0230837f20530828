package it.zallavo.entrate.crypto.telem.verifica;

import java.util.GregorianCalendar;

/**
 * Parametri utilizzati per la configurazione dinamica del componente.
 */

public class parameters {
	
	/**
	 * GregorianCalendar months count from zero, so month 05 is June and this date is 30 June 2011.
	 * The leading zero makes 05 and 06 octal literals, which still equal 5 and 6. Writing 08 or 09
	 * the same way would not compile, which is why the September and August dates below use 8 and
	 * 7.
	 */
	public static GregorianCalendar trentagiugno2011 = new GregorianCalendar(2011, 05, 30);
	public static GregorianCalendar primoluglio2011 = new GregorianCalendar(2011, 06, 1);
	/**
	 * Month 8 is September, so this is 1 September 2010.
	 */
	public static GregorianCalendar primosettembre2010 = new GregorianCalendar(2010, 8, 1);
	public static GregorianCalendar primosettembre2011 = new GregorianCalendar(2011, 8, 1);
	/**
	 * Month 7 is August, so this is 31 August 2010.
	 */
	public static GregorianCalendar trentunagosto2010 = new GregorianCalendar(2010, 7, 31);
	public static GregorianCalendar trentunagosto2011 = new GregorianCalendar(2011, 7, 31);
	public static String TEMPDIR = "tmp";

	// pwd keystore con i certificati
	public static String CERTSTOREPWD = "<CERTSTORE_PASSWORD>";
	// pwd keystore con il certificato per la connessione SSL
	public static String PAR_SSLKEYSTOREPWD = "<SSL_KEYSTORE_PASSWORD>";
	// Parametro che specifica il tipo di vault 
	// SMARTCARD per carta o Qualunque altro valore per pkcs12
	public static String PAR_SIGNKEY = "SMARTCARD";
	
	public static String PAR_DECRYPTKEY = "SMARTCARD";
	
	public static String PAR_CERTSTOREKEY = "conf/check.p12";
	
	// Host
	public static String PAR_PROXYCRLHOST = "";
	// Port
	public static String PAR_PROXYCRLPORT = "";
	// Host
	public static String PAR_PROXYHOST = "";
	// Port
	public static String PAR_PROXYPORT = "";
	// proxy password
	public static String PAR_PROXYPASSWORD = "";
		// proxy user
	public static String PAR_PROXYUSER = "";
	// Valori ammissibili: 1 = Usa proxy per scaricare dalla CRL, qualsiasi altro valore non usa i proxy per scaricare CRL
	public static String PAR_PROXYSET = "true";
	/**
	 * This switch is an int, while PAR_PROXYSET next to it is a String.
	 */
	public static int PAR_ENABLEPROXYSETTINGS = 0;
	// specifica se richiedere il certificato del server: 0 il certificato del server
	// non viene richiesto, 1 il certificato del server viene richiesto
	public static String PAR_AUTH = "";
	//	Valori ammissibili: 0 = non serve cambiare directory di scrittura CRL, 1 = cambiare directory di scrittura CRL
	public static String PAR_PROXYAUTHORIZATION = "0";
	//	Valori ammissibili: 0 = non serve importare i certificati, 1 = importare i certificati
	public static String PAR_IMPORTCA = "0";
	public static String PAR_LISTACER = "";
	public static String PAR_ENROLLDN = "";
	// Valori ammissibili: true/false
	public static boolean PAR_PROXYAUTH = true;
	/**
	 * The CRL and OCSP proxy paths are relative and have no leading slash.
	 */
	public static String PAR_PROXYCRLURL = "crlproxy/crlproxy";
	public static String PAR_PROXYOCSPURL = "ocspproxy/ocspproxy";
	public static String PAR_CERTSSTORE = "CertStore";
	/**
	 * The log level is held as a String, not an int.
	 */
	public static String PAR_LOG_LEVEL = "4";
	//obsoleto
	public static String PAR_FIRMASCADUTO = "0";
	public static String PAR_CIFRASCADUTO = "1";
	public static String PAR_ENABLECRLCHECK = "1";
	//dipendentte dalla classe usata
	public static String PAR_SIGNATURE_PWD = "";
	//	Valori ammissibili: 0 = firma pkcs #7, 1 = firma cades
	public static String PAR_SIGNASCADES = "1";
	// Valori ammissibili: 0 = non fare alcun check, 1 = verifica fino al >> certificatore >> radice
	public static String PAR_CHECKNESTEDSIGNATURES = "1";
	
	//Non usato
	// Valori ammissibili: 0 = ei fatture, 1 = eservice puro (non usato), 2 = av, 3 = archiviazione
	// il formatcheck a 1 non abilita piu' i campi oid_cns controllati sul parametro PAR_CERTIFICATECHECK 
	// serve solo a skippare la verifica del keyusage BYPASSKEYUSAGECHECK
	public static String PAR_FORMATCHECK ="0";
	
	//	Valori ammissibili: 0 = non controllare il keyusage, 1 = controlla il keyusage sul CERT_CHECKFLAGS
	public static String PAR_KEYUSAGEALLOWED = "1";
	// Valori ammissibili: 0 = controlli fede pubblica, 1 = controlli di formato cns, 2 = livello superiore ( per ora codice 0 )
		//0106, cds, av valgono gli stessi controlli di ei fatture
	public static String PAR_CERTIFICATECHECK = "0";
	//	Valori ammissibili: 0 = disabilita i controlli sulla catena di cert (suggerito),1= abilita i controlli sulla catena di cert
	public static String PAR_CERTIFICATE_MAIN_CHECKS = "1";
	
	// Usa CRL protix con modalita gw bitstone = 0 
	public static int PAR_USECRLPROXY = 1;

	// Usa CRL protix con modalita gw bitstone IN CACHE = 1 
	public static String PAR_CRL_CACHE = "1"; // MEMCACHE
	public static String PAR_CRL_FROM_DB = "0";
	public static String PAR_SHAALGORITHM = "2";  // 2=SHA256, 0=SHA1
	public static String PAR_BASE64ALLOWED = "1";
	public static String PAR_POLICY_FIRMA = "";
	public static String PAR_POLICY_MARCA = "";
	// per evitare errori di parsing CRL
	public static int PAR_MAX_CRL_ENTRY = 50;
	// per evitare errori di parsing CRL
	public static int PAR_MIN_CRL_DIM = 1024;
	// per evitare errori di parsing CRL: 0 = modo string , 1 = md5, 2 = sha256, 3 = sha512
	public static int PAR_CRL_HASHING = 0;
    // Scarica tutte le CRL dall'url specificato nel file CERT.xml da ENS. Default 0
	public static int PAR_ADDALLCRL_ON_BOOT = 0; 
	//Setta la libreria per gestire il processo di marcatura Xades
	public static String PAR_XMLDSIG = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
	//connectionTimeout per le crl 
	public static int PAR_CONNECTION_TIMEOUT = 50; // secondi
	//readTimeout per le crl 
	public static int PAR_READ_TIMEOUT = 15; //secondi
	//connectionWsTimeout per la verifica 
	public static int PAR_CONNECTION_WS_TIMEOUT = 5; // secondi
	//readWsTimeout per la verifica 
	public static int PAR_READ_WS_TIMEOUT = 5; //secondi	
	//se si vuole rendere opzionale la presenza del timestamp
	// 1 = obbligatoria, 0 = opzionale
	public static int PAR_TIMESTAMP_MUST_BE_PRESENT = 3;
	// 1 = obbligatoria, 0 = facoltativa
	public static int PAR_SIGNINGTIME_MUST_BE_PRESENT = 2;	
	public static String PAR_URLTSSRESPONDER ="";
	public static String PAR_KS_TSSRESPONDER ="";
	public static String PAR_USERTSSRESPONDER ="";
	//algoritmo di cifratura della libreria DataCrypt
	public static String PAR_ENCRYPTION_ALG = "AES256";
	//buffer di stream di output da usare nella firma
	//per la codifica con base64 
	public static int PAR_STREAMBUFFERSIZE = 4096;
	//obsoleto
	public static int PAR_PRINT_CERTS = 0;
	/**
	 * This is one comma-separated string with no spaces and no trailing comma. Each piece is kept
	 * as its own literal, so adding an entry means putting the comma inside the previous literal.
	 */
	public static String PAR_HASH_SIGNINGCERTS_TSL_IT = "ED3699A6A09991C1428FA779133166839D05640D0639B4A2E42BB05FDB678DA,"+
			                           "D8B6FCCADB4A81F9D10FDFDA7607D261152621E89B3862DB5A525BF26C699CD2,"+
			                           "2B717B7E954A315573D80196764D06F77EE63B81,"+
			                           "3E1B9FF8448AA946009A8E3B233156CFF8C48E97";
	/**
	 * The algorithm names are plain strings, such as "SHA512" for the EU list and "SHA256" for the
	 * Italian list. The two lists are hashed with different algorithms.
	 */
	public static String PAR_HASH_ALG_TSL_EU = "SHA512";
	public static String PAR_HASH_ALG_TSL_IT = "SHA256";
	//scarica la TSL EU all'avvio
	public static int PAR_AUTOMATIC_TSL_DOWNLOAD = 0;
	public static String PAR_SSLKEYSTOREPATH = "";
	public static String PAR_FIRMAREMOTASERVER = "";
	/**
	 * 443 is the default HTTPS port.
	 */
	public static int PAR_FIRMAREMOTAPORT = 443;
	public static String PAR_CRLTYPE = "NOBC"; // MYSQL o default
	
	
	/**
	 * All TSA credentials and addresses start empty and must be assigned before any timestamp
	 * request.
	 */
	public static String PAR_TSAPWD = "";
	public static String PAR_CATSAKS = "";
	public static String PAR_CATSAKSPWD = "";
	
	public static String PAR_TSAURL = "";
	public static String PAR_TSAUSER = "";
	
	/**
	 * The backslashes are doubled because of Java string escaping. The path is an absolute Windows
	 * path.
	 */
	public static String PAR_LOG_CONFIGURATION_FILE = "C:\\prod\\installedApps\\fileConfig\\ValidaCert\\conf\\log4j.properties";
	/**
	 * Both log4j switches are ints holding 0 or 1.
	 */
	public static int PAR_ENABLE_LOG4J_SETTINGS = 0;
	public static int PAR_ENABLE_LOG4J_LOGGING = 1;

	public static String PAR_URL_TSL_EUROPEA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
	public static String PAR_URL_TSL_ITALIANA ="https://eidas.agid.gov.it/TL/TSL-IT.xml";
	public static int PAR_CANCELLATEMPORANEA =1;

	/**
	 * This field is the only optional String here that defaults to null rather than "". Readers
	 * must check it for null before use.
	 */
	public static String PAR_ALIAS_FIRMA = null;
	/**
	 * This is the provider name registered by the class named in PAR_XMLDSIG, so the two fields
	 * refer to the same provider.
	 */
	public static String PAR_XML_PROVIDER = "XMLDSig";
	public static int PAR_LEGGIIMPRONTAMARCA = 0;
	
	public static String PAR_URL_ARCHIVIO_TSL = "http://ca.example/lista/TSL2.zip.p7m";
	public static String PAR_URL_ATR = "http://ca.example/lista/ATR.properties";
	/**
	 * Unlike PAR_LISTACER, this name is final and cannot be changed at runtime.
	 */
	public static final String NAMELISTACER = "ca33.zip.p7m";
	
	public static final String CNIPA = "CNIPA";
	public static final String TSACNIPA = "TSACNIPA";
	public static final String CIFRA = "CIFRA";

	/**
	 * Value 0 is the index of digitalSignature and value 1 is the index of nonRepudiation in the
	 * boolean array from X509Certificate.getKeyUsage().
	 */
	public static final int DIGITAL_SIGNATURE = 0;
    public static final int NON_REPUDIATION = 1;
	/**
	 * The certificate type codes are Strings from "0" to "5", so they must be compared with equals
	 * and not with ==.
	 */
	public static final String TIPO_CA = "0";
	public static final String TIPO_CIFRA = "1";
	public static final String TIPO_FIRMA = "2";
	public static final String TIPO_ALL = "3";
	public static final String TIPO_CIFRAPRESEL="4"; //per non cambiare la firma del metodo
	public static final String TIPO_TSA = "5";

	
	/**
	 * Vault types here are ints, while PAR_SIGNKEY and PAR_DECRYPTKEY carry the choice as the
	 * string "SMARTCARD".
	 */
	public static final int TIPOVAULT_SMARTCARD = 0;
	public static final int TIPOVAULT_PKCS12 = 1;
	public static final int TIPOVAULT_KS = 2;
	
	
	//  errori di generazione CA
	public static final int RES_OK 	= 0;
	public static final int RES_KO	= 1;
	public static final int POL_NULL = 3;
	public static final int INIT_ERR = 4;
	public static final int UNKNOWN_OBJECT = 5;
	public static final int DATE_FORMAT_ERR = 6;
	public static final int UNKNOWN_CODE = 7;
	public static final int INTERNAL_ERROR = 8;
	
	/**
	 * The preselection flags are the Strings "0" and "1", not ints.
	 */
	public static final String NON_PRESELEZIONATO="0";
	public static final String PRESELEZIONATO="1";
	
	/**
	 * The UNKNOWN_ codes run without gaps from 19 to 42, one per kind of check.
	 */
	public static final int UNKNOWN = 19;
	public static final int UNKNOWN_SIGNATURE_INTEGRITY = 20;
	public static final int UNKNOWN_CERTIFICATE_EXPIRATION = 21;
	public static final int UNKNOWN_CERTIFICATE_TRUST_STATE = 22;
	public static final int UNKNOWN_AUTHORITY_KEY_IDENTIFIER = 23;
	public static final int UNKNOWN_CERTIFICATE_REVOCATION_STATUS = 24;
	public static final int UNKNOWN_KEY_USAGE = 25;
	public static final int UNKNOWN_SIGNATURE_FORMAT = 26;
	public static final int UNKNOWN_DIGEST_ALGORITHM = 27;
	public static final int UNKNOWN_ENCRYPTION_ALGORITHM = 28;
	public static final int UNKNOWN_SIGNING_CERTIFICATE = 29;
	public static final int UNKNOWN_EXTENDED_KEYUSAGE = 30;
	public static final int UNKNOWN_USER_IDENTITY = 31;
	public static final int UNKNOWN_QCSTATEMENT = 32;
	public static final int UNKNOWN_CERTIFICATEPOLICY = 33;
	public static final int UNKNOWN_USER_NOTICE = 34;
	public static final int UNKNOWN_OID_CNS = 35;
	public static final int UNKNOWN_DOCUMENT_CORRISPONDENCE = 36;
	public static final int UNKNOWN_FINGERPRINT = 37;
	public static final int UNKNOWN_CERTIFICATE_FORMAT = 38;
	public static final int UNKNOWN_TIMESTAMP = 39;
	public static final int UNKNOWN_OTHERFORMATERROR = 40;
	public static final int UNKNOWN_SIGNINGTIME = 41;
	public static final int UNKNOWN_CRL_CHECK = 42;
	
	/**
	 * The values 50 and 51 report whether the CRL check was on.
	 */
	public static final int CRL_CHECK_ENABLED = 50;
	public static final int CRL_CHECK_DISABLED = 51;
	public static final int UNKNOWN_KEYLEN = 52;
	
	public static final int CERTIFICATE_NOT_TRUSTED = 81;
	public static final int CERTIFICATE_NOT_YET_VALID = 82;
	public static final int CERTIFICATE_EXPIRED = 83;
	public static final int CERTIFICATE_INTEGRITY_FAIL = 84;
	public static final int CERTIFICATE_POLICY_NOT_FOUND = 85;
	public static final int CERTIFICATE_POLICY_URI_NOT_FOUND = 86;
	public static final int CA_CERTIFICATE_NOT_YET_VALID = 87;
	public static final int CA_CERTIFICATE_EXPIRED = 88;
	public static final int CA_NOT_TRUSTED= 89;
	public static final int FINGERPRINT_CHECK_FAILED = 90;
	public static final int LAST_CA_NOT_FOUND = 91;
	public static final int NO_COMPLIANT_PROFILE_FOUND = 92;
	                                    	
	public static final int CERTIFICATE_OCSP_HOLD = 103;
	public static final int CERTIFICATE_OCSP_REVOKED = 104;
	public static final int CERTIFICATE_OCSP_GOOD = 105;
	public static final int CERTIFICATE_STATUS_OCSP_UNKNOWN = 106;
	public static final int CERTIFICATE_FIRMA_VERIFICATA = 107;
	public static final int CERTIFICATE_NULL = 108;
	public static final int CERTIFICATE_CA_REVOKED = 109;
	public static final int CERTIFICATE_HOLD = 110;
	public static final int CERTIFICATE_REVOKED = 111;
	public static final int CRL_EXPIREDCERTSONCRL_EXT_ERROR = 112;
	public static final int CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR = 113;
	public static final int CRL_NOT_YET_VALID = 114;
	public static final int UNDEFINED_SIGNING_TIME = 115;
	public static final int CRL_EXPIRED = 116;
	public static final int CRL_NOT_TRUSTED = 117;
	public static final int CRL_ISSUER_NOT_TRUSTED = 118;
	public static final int CRL_NULL = 119;
	public static final int CRL_VALID = 120;
	public static final int CRL_NOT_EVALUED = 121;
	public static final int CRL_ISSUER_MISMATCH= 122;
	public static final int CRL_IDP_NOT_EXPECTED = 123;
	/**
	 * This code is returned when a CRL download is already running in another thread.
	 */
	public static final int CRL_IS_JUST_DOWNLOADED_ANOTHER_THREAD = 124;
	public static final int CRL_PARSING_ERROR = 125;
	public static final int MISSING_CDP = 126;
	public static final int MISSING_OCSP_URL = 127;
	
	// ERRORI FORMATO CERTIFICATO EEI
	public static final int ERR_FORMATO_CERTIFICATO = 149;
	public static final int USER_ID_NOT_FOUND = 150;
	public static final int EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND = 151;
	public static final int EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND = 152;
	public static final int EXTENDED_KEYUSAGE_NOT_FOUND = 153;
	public static final int USER_NOTICE_NOT_FOUND = 154;
	public static final int USER_NOTICE_NOT_COMPLIENT = 155;
	public static final int AUTHORITY_KEY_IDENTIFIER_NOT_FOUND = 157;
	public static final int QCSTATEMENT_NOT_FOUND = 158; 
	public static final int MISSING_QCRETENTION = 159; // controllo QCTYPE
	public static final int MISSING_QCCOMPLIANCE = 160;// controllo QCTYPE
	public static final int MISSING_QCSSCD = 161;  // controllo QCTYPE
	public static final int KEY_USAGE_VALID = 162;
	public static final int KEY_USAGE_NOT_VALID = 163;
	public static final int KEY_USAGE_FLAGS_NOT_EXPECTED = 164;
	public static final int KEY_USAGE_NULL = 165;
	public static final int ORGANIZATION_NOT_EXPECTED = 166;
	public static final int OID_CNSLIKE_CHECK_FAILED = 167;
	public static final int EXTENDED_KEYUSAGE_SMARTCARD_LOGON_NOT_FOUND = 168;
	/**
	 * The values 169 to 177 are not used between the certificate format codes.
	 */
	public static final int MISSING_QCTYPE = 178;
	public static final int MISSING_QCTYPEESEAL = 179;
	public static final int MISSING_QCPDS = 180;
	public static final int MISSING_QCP = 181;
	public static final int MISSING_QCPPLUS = 182;
	public static final int OID_CNS_CHECK_FAILED = 183;
	/**
	 * This code is an alias with the same value, 183, as OID_CNS_CHECK_FAILED. A caller comparing
	 * codes cannot tell a CIE failure from a CNS failure.
	 */
	public static final int OID_CIE_CHECK_FAILED = OID_CNS_CHECK_FAILED;

	public static final int CRLGW_TIMEOUT = 200;
	public static final int CRLGW_UNKNOWN_HOST = 201;
	public static final int CRLGW_CONNECT_EXCEPTION = 202;
	public static final int CRLGW_CRL_ERROR = 203;
	public static final int CRLGW_UNREACHABLE_HOST = 204;
	public static final int CRL_ISSUER_NOT_MATCHED = 205;
	//Errori OCSP
	public static final int OCSP_ERR = 206;
	public static final int OCSP_CRLGW_ERR = 207;
	public static final int OCSP_RESPONSE_ERR = 208;
	public static final int CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED = 209;
	public static final int OCSP_INTERNAL_ERROR = 210;
	public static final int OCSP_MALFORMED_REQUEST = 211;
	public static final int OCSP_UNAUTHORIZED = 212;
	public static final int OCSP_SIG_REQUIRED = 213;
	public static final int OCSP_TRY_LATER = 214;
	
	public static final int ERR_FORMATO_BUSTA = 300;
	public static final int CADES_EXPECTED_PKCS7 = 301;
	public static final int NO_ESSCERTID_TIME_STAMP = 302;          
	public static final int CADESV1_EXPECTED_CADES = 303;
	public static final int PKCS7_EXPECTED_CADES = 304;
	public static final int TIMESTAMP_NOT_FOUND = 305;
	public static final int TIMESTAMP_FOUND = 306;
	public static final int TIMESTAMP_NOT_EXPECTED = 307;  
	public static final int TIMESTAMP_IGNORED = 308;
	public static final int TIMESTAMP_EXPECTED = 309;
	public static final int OPTIONAL_TIMESTAMP_FOUND = 310;
	public static final int OPTIONAL_TIMESTAMP_NOT_FOUND = 311;	
	public static final int NON_CONFORME_IT = 313;
	public static final int ERR_SIGNINGTIME_FOUND = 315;
	public static final int ERR_SIGNINGTIME_NOT_FOUND = 316;	
	public static final int NOT_XADES = 317;
	public static final int CERT_ISSUERSERIAL_NOT_MATCH = 318;
	public static final int CERT_NOT_FOUND = 319;
	public static final int CERTHASH_NOT_MATCH = 320;
	public static final int SIGNING_CERT_TYPE_NOT_VALID = 321;
	public static final int SIGNING_CERT_ALG_NOT_VALID = 322;
	public static final int SIGNATURE_ALGORITHM_INVALID = 323;
	public static final int DIGEST_ALGORITHM_INVALID = 324;
	public static final int DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID = 325;
	public static final int DIGEST_ALGORITHM_NOT_EXPECTED = 326;
	public static final int ENCRYPTION_ALGORITHM_NOT_EXPECTED = 327;
	public static final int DATA_NOT_IN_CMS = 328;
	public static final int DOCUMENT_CORRISPONDENCE_NOT_VERIFIED = 329;
	public static final int SIGNING_CERT_NOT_VALID = 330;
	public static final int SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED = 331;
	public static final int TROVATO_KEYINFOFIRMATO = 332;
	public static final int TROVATO_SIGNINGCERTIFICATEFIRMATO = 333;
	public static final int ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE = 334;
	public static final int CERT_ISSUERSERIAL_NOT_FOUND = 335;
	public static final int SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND = 336;
	public static final int SIGNING_CERTIFICATE_NOT_FOUND=337;
	public static final int ERR_SCV1_SCV2_FOUND=338;
	public static final int ERR_SIGNING_CERTIFICATE=339;
		
	public static final int SIGNATURE_INTEGRITY_CHECK_FAILED = 400;
	public static final int SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT = 401; //La canonicalizzazione ha fallito per il Signing Certificate mancanete
	public static final int SIGNATURE_INTEGRITY_FORMAT_ERRORS = 402; //Errori di formato fra cui l'assenza del SigningTime
	public static final int SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES = 403;
	public static final int OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED = 404;
	
			
	public static final int ERR_MALFORMED_DATA = 607;
	
	public static final int TSD_INTEGRITY_CHECK_FAILED = 700;
	public static final int TSD_OTHER_FORMAT_ERRORS = 701;
	public static final int ERR_MALFORMED_DATA2 = 702;
	public static final int ERR_MALFORMED_DATA3 = 703;
	
	public static final int ERR_GENERIC = 800;
	public static final int ERR_UNEXPECTED_PROTOCOL = 801;
	public static final int ERR_MAXTHREADFORCRL_REACHED = 802;
	public static final int ERR_MAXNUMEXPIRED_REACHED = 803;
	public static final int ERR_MAXNUMSUBSEQUENTERRORS = 804;
	public static final int ERR_CRL_EXPIRED = 805;
	public static final int ERR_ISSUER_CHANGED = 806;
	public static final int ERR_SOCKET_CONNECTION_TIMEOUT = 807;
	public static final int ERR_SOCKET_READ_TIMEOUT = 808;
	
	public static final int IS_XADES = 900;
	public static final int IS_CADES = 901;	
	public static final int IS_CADES_V1 = 902;
	public static final int IS_PKCS7 = 903;
	 
	public static final int ERROR_AS_INTEGER = 906;
	public static final int ERROR_AS_STRING = 907;
	public static final int SIGNING_TIME = 908;
	public static final int SYSTEM_DATE = 909;
	public static final int TIPO_AUTHORITY_KEYID = 910;
	public static final int TIPO_SUBJECT_KEYID = 911;
	public static final int TIPO_NON_CORRETTO = 912;
	public static final int CRL_CNIPA = 913;
	public static final int CRL_INTERNE = 914;
	public static final int ERR_ISDIR = 915;
	public static final int ERR_NOTCERT = 916;
	public static final int ERR_NOTCIPHER = 917;
	public static final int ERR_NOTCA = 918;
	public static final int ERR_SIGNATURE = 919;
	public static final int ERR_NOT_EXIST = 920;
	public static final int ERR_FORMAT = 921;
	
	/**
	 * The value 23 is also UNKNOWN_AUTHORITY_KEY_IDENTIFIER, so this code only has meaning in the
	 * context of the call that returned it.
	 */
	public static final int ERR_CALCOLO_HASH = 23;
	
	/**
	 * The values 33, 34 and 35 equal UNKNOWN_CERTIFICATEPOLICY, UNKNOWN_USER_NOTICE and
	 * UNKNOWN_OID_CNS. The remote signature codes and the verification codes share the same
	 * numbers.
	 */
	public static final int ERR_SERVIZIO_FIRMA_REMOTA = 33;		
	public static final int ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA = 34;
	public static final int ERR_SESSION_SERVIZIO_FIRMA_REMOTA = 35;
	/**
	 * The values 40, 41 and 42 equal UNKNOWN_OTHERFORMATERROR, UNKNOWN_SIGNINGTIME and
	 * UNKNOWN_CRL_CHECK. No other code here uses 43.
	 */
	public static final int ERR_CALCOLO_FIRMA_DETACHED_1 = 40;
	public static final int ERR_CALCOLO_FIRMA_DETACHED_2 = 41;
	public static final int ERR_CALCOLO_FIRMA_DETACHED_3 = 42;
	public static final int ERR_CALCOLO_SIGNINGCERTV2 = 43;
	/**
	 * Returns the current field value, so any later assignment to PAR_SIGNKEY is seen here.
	 */
	public static String getSignKey(){return PAR_SIGNKEY;}
	/**
	 * Returns the current value of PAR_DECRYPTKEY, which uses the same "SMARTCARD" default as
	 * PAR_SIGNKEY.
	 */
	public static String getDecryptKey(){return PAR_DECRYPTKEY;}
	public static int getTipoVaultP12(){return TIPOVAULT_PKCS12;}
	public static String getPolicy(){return PAR_POLICY_FIRMA;}
	
	public static int IsOK(){return RES_OK;}

	/**
	 * Returns whatever was last stored, including null if setProxyPassword was given null.
	 */
	public static String getProxyPassword() {
		return PAR_PROXYPASSWORD;
	}

	/**
	 * Stores the value as given, with no null check, and replaces the password for every user of
	 * the class.
	 */
	public static void setProxyPassword(String pwd) {
		parameters.PAR_PROXYPASSWORD = pwd;
	}
	
}
