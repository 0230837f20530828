package it.zallavo.entrate.crypto.telem.verifica;

import java.security.KeyStore;
import java.security.Provider;

/**
 * Static facade: every method delegates to initEnvutil, which holds the loaded parameters,
 * provider and vaults.
 */
public class initEnv {
	
	/**
	 * Istanzia l'oggetto per l'inizializzazione e il caricamento dei parametri necessari alle funzioni del package.
	 */
	public initEnv() {
	}
	
	/**
	 * setta le proprieta' di sistema da usare per la verifica
	 * @throws Exception
	 */
	public static void setSystemProperties() throws Exception {
		initEnvutil.setSystemProperties();
	}
	
	/**
	 * Carica i parametri di default necessari ad effettuare la verifica.
	 * 
	 * @param properties
	 * @throws Exception
	 */
	public static void loadEnv(String properties) throws Exception {
		initEnvutil.loadEnv(properties);
	}
	
	/**
	 * Carica un insieme di parametri personalizzati
	 * @param properties
	 * @throws Exception
	 */
	public static void loadUserEnv(String properties) throws Exception {
		initEnvutil.loadUserEnv(properties);
	}
	
	/**
	 * Carica il provider necessario per svolgere le operazioni di verifica
	 * @throws Exception
	 */
	public static void loadProvider() throws Exception {
		initEnvutil.loadProvider();
	}
	
	/**
	 * Inizializza e carica le liste di trust attraverso le quali controllare la validita' del certificato
	 * @param p12 -> nome del file utilizzato per la validazione del certificato
	 * @param pin -> password del file
	 * @param tipo -> tipo di trust
	 * @throws Exception
	 */
	public static KeyStore loadCryptographyEnv(String p12, String pin, int tipo) throws Exception {
		return initEnvutil.loadCryptographyEnv(p12, pin, tipo);
	}
	
	/**
	 * Inizializza e carica il vault per gestire i certificati e le chiavi private per la firma 
	 * @param prop -> property contenente l'elenco dei parametri necessari a configurare il vault
	 * @throws Exception
	 */
	@Deprecated
	public static Vault loadSignEnv(Property prop) throws Exception {
		// Unpacks the repository path, password and vault type from prop, then uses the
		// three-argument overload.
		return loadSignEnv(prop.get_signature_RepositoryPath(), prop.get_signature_SignaturePassword(), prop.get_signature_TipoVault());
	}
	
	/**
	 * Inizializza e carica il vault per gestire i certificati e le chiavi private per la firma 
	 * @param p12
	 * @param pin
	 * @param tipo
	 * @throws Exception
	 */
	@Deprecated
	public static Vault loadSignEnv(String p12, String pin, int tipo) throws Exception {
		return initEnvutil.loadSignEnv(p12, pin, tipo);
	}
	
	/**
	 * Inizializza e carica il vault per gestire i certificati e le chiavi private per la firma 
	 * @param p12
	 * @param pin
	 * @throws Exception
	 */
	@Deprecated
	public static Vault loadSignEnv(String p12, String pin) throws Exception {
		return initEnvutil.loadSignEnv(p12, pin);
	}
	
	/**
	 * Inizializza e carica il vault per la firma a partire dal solo pin
	 * @param pin
	 * @throws Exception
	 */
	public static Vault loadSignEnv(String pin) throws Exception {
		// Only the pin is given here; the vault location comes from initEnvutil.
		return initEnvutil.loadSignEnv(pin);
	}

	/**
	 * Inizializza e carica il vault per gestire i certificati e le chiavi private per la firma
	 * @param p12
	 * @param pin
	 * @param tipo_ks
	 * @param providername
	 * @param provider
	 * @throws Exception
	 */
	public static Vault loadSignEnv(String p12, String pin, String tipo_ks, String providername, Provider provider) throws Exception {
		return initEnvutil.loadSignEnv(p12, pin, tipo_ks, providername, provider);
	}
	
	/**
	 * Carica l'ambiente necessario per la verifica
	 * @param repos_pwd -> password del vault
	 * @param properties -> file di properties
	 * @throws Exception
	 */
	public static void loadVerifyEnv(String repos_pwd, String properties) throws Exception {
		initEnvutil.loadVerifyEnv(repos_pwd, properties);
	}
	
	/**
	 * Carica il vault e setta un parametro per verificare o meno il certificato
	 * @param repos_pwd -> password del vault
	 * @param properties -> file di properties
	 * @param verificacertificato -> flag per verificare il certificato
	 * @throws Exception
	 */
	public static void loadVerifyEnv(String repos_pwd, String properties, boolean verificacertificato) throws Exception {
		initEnvutil.loadVerifyEnv(repos_pwd, properties, verificacertificato);
	}
	
	/**
	 * Carica il vault per la verifica di una busta
	 * @param repos_pwd -> password del vault
	 * @param properties -> file di properties
	 * @param policy -> policy di controllo per la verifica
	 * @throws Exception
	 */
	public static void loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception {
		initEnvutil.loadVerifyEnv(repos_pwd, properties, policy);
	}
	
	/**
	 * Takes the same arguments as the five-argument loadSignEnv, but loads the vault through
	 * initEnvutil.loadDecryptEnv.
	 */
	public static Vault loadDecryptEnv(String p12, String pin, String tipo_ks, String providername, Provider provider) throws Exception {
		return initEnvutil.loadDecryptEnv(p12, pin, tipo_ks, providername, provider);
	}
	
	/**
	 * carica il vault per poter ottenere il certificato e la chiave privata
	 * @param pin
	 * @param p12
	 * @param tipo
	 * @throws Exception
	 */
	public static Vault makeVault(String pin, String p12, int tipo) throws Exception {
		// The argument order is pin first, then p12, which is the reverse of loadSignEnv.
		return initEnvutil.makeVault(pin, p12, tipo);
	}
	
	/**
	 * Carica le properties
	 * @param propfile
	 * @throws Exception
	 */
	public static void leggiProperties(String propfile) throws Exception {
		initEnvutil.leggiProperties(propfile);
	}
	

	/**
	 * restituisce il gestore di accesso alla CRL
	 */
	public static GestioneAccessoCRL getCRLAcc() {
		return initEnvutil.getCRLAcc();
	}
	
	
	/**
	 * This is an instance method, so printing the parameters needs an initEnv object even though
	 * it only calls initEnvutil statically.
	 */
	public void printParameters() {
		initEnvutil.printParameters();
	}
}
