package it.zallavo.entrate.crypto.telem.verifica;

/**
 * Impostazione dei parametri di verifica, memorizzati nei campi statici di parameters.
 */

public class Property {


	/**
	 * Kept per instance rather than in parameters, so each Property starts at 0 and this value is
	 * not shared with other instances.
	 */
	private int SIGNATURE_TIPO_VAULT ;


	/**
	 * Every new Property overwrites these shared static values in parameters, so it undoes
	 * settings made earlier through any other instance. Paths and password are not touched and
	 * keep whatever was last set.
	 */
	public Property() {
		parameters.PAR_USECRLPROXY 		=0;
		// Flags are kept as the strings "0" and "1", and readers compare them as text. Risultati
		// turns the CRL check on only for exactly "1".
		parameters.PAR_ENABLECRLCHECK 	="0";
		parameters.PAR_KEYUSAGEALLOWED 	="0";
		parameters.PAR_SHAALGORITHM 	="1";
		parameters.PAR_FORMATCHECK 		="0";
		parameters.PAR_CERTIFICATECHECK ="1";
		parameters.PAR_FIRMASCADUTO 	="0";
		parameters.PAR_SIGNASCADES 		="0";
		parameters.PAR_LOG_LEVEL 		="3";
		parameters.PAR_ENABLE_LOG4J_SETTINGS =0;
		parameters.PAR_ENABLE_LOG4J_LOGGING =0;
	}
	/**
	 * @param _enable_log4j_settings i setting vengono inizializzati la prima volta che si logga (1 = i setting sono ricaricati ad ogni log)
	 */
	public void set_enable_log4j_settings(int _enable_log4j_settings ) {
		// Writes a static field, so the change applies to every caller in the JVM, not just this
		// instance.
		parameters.PAR_ENABLE_LOG4J_SETTINGS = _enable_log4j_settings;
	}

	/**
	 * @param _enable_log4j_logging 1 = abilita il logging
	 */
	public void set_enable_log4j_logging(int _enable_log4j_logging ) {
		parameters.PAR_ENABLE_LOG4J_LOGGING = _enable_log4j_logging;
	}

	/**
	 * @return 1 = abilita i setting (possono essere ricaricati)
	 */
	public int get_enable_log4j_settings() {return parameters.PAR_ENABLE_LOG4J_SETTINGS;}

	/**
	 * @return 1 = abilita il logging
	 */
	public int get_enable_log4j_logging() {return parameters.PAR_ENABLE_LOG4J_LOGGING;}

	/**
	 * Path del repository dei certificati usato per la firma
	 * @return Repository key usato per la firma dei dati
	 */
	public String get_signature_RepositoryPath(){return parameters.PAR_SIGNKEY;}

	/**
	 * Path del repository dei certificati usato per la decifra
	 * @return Repository path delle chiavi usate per la decifra 
	 */
	public String get_decryption_RepositoryPath() {return parameters.PAR_DECRYPTKEY;}

	/**
	 * @return Certstore path delle chiavi usate per la decifra 
	 **/
	public String get_decryption_certstorePath() {return parameters.PAR_CERTSTOREKEY;}


	/**
	 * Reads this instance's field, not a shared parameter, unlike the other getters.
	 */
	public int get_signature_TipoVault () {	return SIGNATURE_TIPO_VAULT;}

	public String get_signature_SignAsCades() {return parameters.PAR_SIGNASCADES ;}


	/**
	 * @param crl_hashing valore del parametro PAR_CRL_HASHING
	 */
	public void set_CRL_HASHING(int  crl_hashing) {	parameters.PAR_CRL_HASHING = crl_hashing ;}

	/**
	 *@param max_crl_entry  Dimensione massima delle CRL che possono essere utilizzate L'utente sceglie il valore
	 */
	public void set_MAX_CRL_ENTRY(int max_crl_entry) {	parameters.PAR_MAX_CRL_ENTRY = max_crl_entry ;}

	/**
	 *@param min_crl_dim  Dimensione minima delle CRL che possono essere utilizzate L'utente sceglie il valore
	 */
	public void set_MIN_CRL_DIM(int min_crl_dim) {	parameters.PAR_MIN_CRL_DIM = min_crl_dim ;}


	/**
	 *@param _CheckNestedSignature  se impostata i check di CRL,validita' e keyusage vengono eseguiti anche per
	 *i certificati di firma presenti all'interno di una busta firmata 
	 */
	public void set_NestedSignature(String _CheckNestedSignature ) {	parameters.PAR_CHECKNESTEDSIGNATURES =  _CheckNestedSignature ;}  

	/**
	 * @param _Base64Allowed  se impostata nei controlli di formato viene accettata anche una stringa base64 al posto di una busta cms 
	 * (viene assunto che sia una firma CMS binaria codificata in base64 dopodiche' viene fatta la verifica) 
	 */
	public void set_Base64Allowed(String _Base64Allowed) {	parameters.PAR_BASE64ALLOWED = _Base64Allowed ;}   






	/** Se non e' impostata viene visto un messaggio di warning per i certificati scaduti in ogni caso 
	 * e la firma viene accettata
	 * @param _FirmaScaduto per definire se una firma e' valida se il certificato di firma o qualche altro certificato di chain e' scaduto
	 */
	public void set_signature_FirmaScaduto(String _FirmaScaduto){parameters.PAR_FIRMASCADUTO = _FirmaScaduto; }






	/**
	 * @param  repositoryPath it is the file path where are contained encrypted keys
	 */
	public void set_signature_RepositoryPath(String repositoryPath) {parameters.PAR_SIGNKEY = repositoryPath;}

	/**
	 * @param  repositoryPath it is the file path where are contained encrypted keys
	 */
	public void set_decryption_RepositoryPath(String repositoryPath) {	parameters.PAR_DECRYPTKEY = repositoryPath;}


	/**
	 * @param certstorePath it is the file path where are contained certificate keystores
	 */
	public void set_certstorePath(String certstorePath) {parameters.PAR_CERTSSTORE = certstorePath;}


	/** 
	 * @param  decryp_certstorePath it is the file path where are contained certificate keystores
	 */
	public void set_decryption_certstorePath(String decryp_certstorePath) {	parameters.PAR_CERTSTOREKEY = decryp_certstorePath;}


	/** Setta la property che indica se si deve eseguire il check del formato
	 * @param _FormatCheck 1= check eseguito
	 * 					   0= nessun check eseguito
	 **/
	public void set_signature_FormatCheck(String _FormatCheck) {parameters.PAR_FORMATCHECK = _FormatCheck;}

	/** Setta la property se si vuole CADES o CMS
	 * @param mustbecades 0 = firma non CADES
	 * 					  1 = firma CADES
	 */
	public void set_signature_SignAsCades(String mustbecades) {parameters.PAR_SIGNASCADES = mustbecades;}

	/** Setta la property che indica se si deve eseguire il check della validita' del certificato
	 * @param _CertificateCheck 1= check eseguito
	 * 					        0= nessun check eseguito
	 **/
	public void set_certificate_Check(String _CertificateCheck) {parameters.PAR_CERTIFICATECHECK = _CertificateCheck;}


	/**
	 * 
	 * @param  _SignatureKU come bitstring ad esempio 011001110
	 */
	public void set_signature_SignatureKU (String _SignatureKU) {parameters.PAR_KEYUSAGEALLOWED = _SignatureKU ;}


	/**
	 * 
	 * @param id = 1 solo sha1
	 * 			   2 solo sha2
	 * 			   3 sia sha1 che sha2
	 */

	public void set_signature_ShaAlgorithm (String id) {parameters.PAR_SHAALGORITHM = id;}

	/**
	 * @param 
	 * 	password it is the password for unlock the keystore
	 */
	public void set_signature_SignaturePassword(String password) {parameters.PAR_SIGNATURE_PWD = password;}


	/**
	 * Returns the shared static value, so it is the same for every Property instance.
	 */
	public String get_signature_SignaturePassword() {return parameters.PAR_SIGNATURE_PWD;}


	/**
	 * 
	 * @param _CertificateCheck non utilizzato
	 * 
	 * @return String il valore di PAR_CERTIFICATECHECK
	 */

	public String get_certificate_Check(String _CertificateCheck) {return parameters.PAR_CERTIFICATECHECK;}

	/**
	 * @param tipo_vault 0=controlli sul keystore non bloccanti
	 * 					 1=errore bloccante
	 */
	public void set_signature_TipoVault(int tipo_vault ) {	SIGNATURE_TIPO_VAULT = tipo_vault ;}


	/** 
	 * @param  values 0 => niente
	 * 				  1 => errori
	 * 				  2 => solo info
	 * 				  3 => tutto
	 * 
	 */
	public void set_Log_Leve(String values) {	parameters.PAR_LOG_LEVEL = values;}

}
