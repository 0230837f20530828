package it.zallavo.entrate.crypto.cfg;

import it.zallavo.entrate.crypto.ex.CryptoException;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Utility per la lettura dei parametri di configurazione dal 
 * file indicato nella variabile d'ambiente CRYPTO_PROPS_FILENAME oppure
 * dal file fornito se viene invocato il metodo setFileName.
 */
public class CryptoConfig {

	public static final String CRYPTO_PROPS_FILENAME = "CRYPTO_PROPS_FILENAME";

	public static final String SIGNATURE_ALGO = "SIGNATURE_ALGO";

	public static final String RSA_KEY_SIZE = "RSA_KEY_SIZE";
	
	private static CryptoConfig instance = null;
	
	private Properties props = null;
	
	private static String propFileName = null;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CryptoConfig() {
	}
	
	/**
	 * Restituisce l'istanza di CryptoConfig per la lettura dei parametri di 
	 * configurazione.
	 * @return
	 * @throws CryptoException 
	 */
	public synchronized static CryptoConfig getInstance() throws CryptoException {
		// The file is loaded once per process, and later calls return the cached instance.
		if(instance == null) {
			CryptoConfig loaded = new CryptoConfig();
			loaded.load();
			instance = loaded;
		}
		return instance;
	}
	
	/**
	 * Effettua il caricamento dei parametri dal file. 
	 * @throws CryptoException 
	 */
	private void load() throws CryptoException {
		props = new Properties();
		String envPropsName = System.getenv(CRYPTO_PROPS_FILENAME);
		// A name given through setFileName takes precedence over the CRYPTO_PROPS_FILENAME
		// environment variable. With neither set, loading fails with CryptoException.
		String fileName = propFileName != null ?
				propFileName : envPropsName;
		if(fileName != null) {
			try (FileInputStream in = new FileInputStream(fileName)) {
				props.load(in);
			} catch(Exception e) {
				e.printStackTrace();
				throw new CryptoException(e);
			}
		} else {
			throw new CryptoException( 
					"Errore nel caricamento dei parametri, " +
					"non è stato specificato nessun nome file");
		}
	}
	
	/**
	 * Permette di specificare il nome del file da 
	 * cui leggere i parametri di configurazione.
	 * @param propFileName
	 */
	public static void setFileName(String propFileName) {
		// Takes effect only if called before the first getInstance, because the loaded instance is
		// never reloaded.
		CryptoConfig.propFileName = propFileName;
	}
	
	/**
	 * Legge un parametro di configurazione di tipo String
	 * @param key
	 * @param defaultValue
	 * @return Valore associato alla chiave o il defaultValue se la chiave non esiste
	 */
	public String getStringValue(String key, String defaultValue) {
		String value = props.getProperty(key);
		return value != null ? value : defaultValue; 
	}

	/**
	 * Legge un parametro di configurazione di tipo numerico
	 * @param key
	 * @param defaultValue
	 * @return Valore associato alla chiave o il defaultValue se la chiave non esiste
	 */
	public Integer getIntValue(String key, Integer defaultValue) {
		String value = props.getProperty(key);
		// Integer.valueOf throws NumberFormatException on a value such as "4k" or " 4096". Only a
		// missing key yields defaultValue.
		return value != null ? Integer.valueOf(value) : defaultValue; 
	}
}
