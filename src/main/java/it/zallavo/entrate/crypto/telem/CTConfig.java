/*
 * Loads key/value settings from one properties file into static state shared by the whole JVM and
 * exposes typed readers for them. When enabled, it also copies proxy settings into system
 * properties. initialize must run first and succeed: until then every getter and getKeys return
 * null, ignoring any default. After a successful load, later calls return true without rereading
 * the file, while a failed load leaves the flag false so the next call tries again. setProxy runs
 * inside initialize and may add a computed AUTH entry to the loaded properties.
 */
package it.zallavo.entrate.crypto.telem;

import it.zallavo.entrate.crypto.ex.CryptoException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class CTConfig {

    /**
     * GregorianCalendar months count from zero, so each month argument is one below the usual
     * calendar month number. These objects are public and mutable, so a change made through one
     * reference is seen by every reader.
     */
    public static GregorianCalendar trentagiugno2011 = new GregorianCalendar(2011, 5, 30);
    public static GregorianCalendar primoluglio2011 = new GregorianCalendar(2011, 6, 1);

    public static GregorianCalendar primosettembre2010 = new GregorianCalendar(2010, 8, 1);
    public static GregorianCalendar primosettembre2011 = new GregorianCalendar(2011, 8, 1);

    public static GregorianCalendar trentunagosto2010 = new GregorianCalendar(2010, 7, 31);
    public static GregorianCalendar trentunagosto2011 = new GregorianCalendar(2011, 7, 31);


    /**
     * Key names looked up in the properties file. AUTH can also be written by setProxy, which
     * replaces any value the file gave it.
     */
    public static final String STREAMBUFFERSIZE = "STREAMBUFFERSIZE";
    public static final String ENABLEPROXYSETTINGS = "ENABLEPROXYSETTINGS";
    public static final String PROXYHOST = "PROXYHOST";
    public static final String PROXYPORT = "PROXYPORT";
    public static final String PROXYAUTHORIZATION = "PROXYAUTHORIZATION";
    public static final String PROXYSET = "PROXYSET";
    public static final String PROXYUSER = "PROXYUSER";
    public static final String PROXYPASSWORD = "PROXYPASSWORD";
    public static final String AUTH = "AUTH";
    public static final String KEYUSAGEALLOWED = "KEYUSAGEALLOWED";
    public static final String SIGNASCADES = "SIGNASCADES";
    public static final String SHAALGORITHM = "SHAALGORITHM";
    public static final String POLICY_FIRMA = "POLICY_FIRMA";
    public static final String POLICY_MARCA = "POLICY_MARCA";
    public static final String ENABLECRLCHECK = "ENABLECRLCHECK";
    public static final String CERTIFICATECHECK = "CERTIFICATECHECK";
    public static final String TIMESTAMP_MUST_BE_PRESENT = "TIMESTAMP_MUST_BE_PRESENT";
    public static final String FORMATCHECK = "FORMATCHECK";
    public static final String SIGNINGTIME_MUST_BE_PRESENT = "SIGNINGTIME_MUST_BE_PRESENT";
    public static final String LEGGIIMPRONTAMARCA = "LEGGIIMPRONTAMARCA";

    private static Properties props = null;

    private static boolean initialized = false;

    /**
     * Inizializza la lettura del file properties
     *
     * @param propFileName nome file da cui leggere i parametri
     * @return
     * @throws CryptoException
     */
    public synchronized static boolean initialize(String propFileName) throws CryptoException {
        // A caught I/O error is printed and leaves initialized false. The method then returns
        // false, and a later call retries the load.
        if (!initialized) {
            try (FileInputStream in = new FileInputStream(propFileName)) {
                props = new Properties();
                props.load(in);
                // The flag must be set before setProxy, because every getter it uses returns null
                // while initialized is false. A CryptoException from setProxy, such as one caused
                // by a bad ENABLEPROXYSETTINGS value, is not caught here and propagates with the
                // flag already true.
                initialized = true;
                setProxy();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return initialized;
    }

    private static void setProxy() throws CryptoException {
        // Proxy handling is skipped unless ENABLEPROXYSETTINGS is 1 or true. A missing key counts
        // as false.
        Boolean enableProxy = getBooleanValue(ENABLEPROXYSETTINGS, false);
        if (enableProxy) {
            String proxyHost = getStringValue(PROXYHOST, null);
            String proxyPort = getStringValue(PROXYPORT, null);
            String proxyAuth = getStringValue(PROXYAUTHORIZATION, null);
            String proxySet = getStringValue(PROXYSET, null);
            String proxyUser = getStringValue(PROXYUSER, null);
            String proxyPwd = getStringValue(PROXYPASSWORD, null);
            // Host and port are applied only when both are non-blank. They are set for both http
            // and https, and proxySet is set only when it is present.
            if (!isEmpty(proxyHost) && !isEmpty(proxyPort)) {
                System.out.println("IMPOSTATO IL PROXY " + proxyHost);
                if (proxySet != null) {
                    System.getProperties().put("proxySet", proxySet);
                }
                System.getProperties().put("https.proxyHost", proxyHost);
                System.getProperties().put("https.proxyPort", proxyPort);
                System.getProperties().put("http.proxyHost", proxyHost);
                System.getProperties().put("http.proxyPort", proxyPort);
            }

            // Credentials are handled independently of the host check. PROXYAUTHORIZATION must be
            // exactly "1" and both user and password must be non-blank. The value is "Basic " plus
            // the Base64 of user:password in the platform default charset, stored under AUTH so
            // getStringValue(AUTH, ...) returns it.
            if ("1".equals(proxyAuth) && !isEmpty(proxyUser) && !isEmpty(proxyPwd)) {
                String authString = proxyUser + ":" + proxyPwd;
                String auth = "Basic " + new String(Base64.encode(authString.getBytes()));
                props.put(AUTH, auth);
            }
        }
    }

    /**
     * Legge il valore di una chiave di tipo stringa.
     *
     * @param key
     * @param defaultValue
     * @return
     * @throws CryptoException
     */
    public static String getStringValue(String key, String defaultValue) throws CryptoException {
        // Returns null before initialization even when a default is given. Afterwards, a missing
        // key yields defaultValue.
        if (!initialized) {
            return null;
        }
        String v = props.getProperty(key);
        return v != null ? v : defaultValue;
    }

    /**
     * Legge il valore di una chiave di tipo intero.
     *
     * @param key
     * @param defaultValue
     * @return
     * @throws CryptoException
     */
    public static Integer getIntValue(String key, Integer defaultValue) throws CryptoException {
        if (!initialized) {
            return null;
        }
        String v = props.getProperty(key);
        // Integer.valueOf does not trim, so a value such as " 42" or "4.5" fails and is rethrown
        // as a CryptoException that quotes the bad text.
        try {
            return v != null ? Integer.valueOf(v) : defaultValue;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new CryptoException(
                    "Il valore specificato per il tipo 'int' " +
                            "non e' valido (" + v + ")");
        }
    }

    /**
     * Legge il valore di una chiave di tipo booleano.
     *
     * @param key
     * @param defaultValue
     * @return
     * @throws CryptoException
     */
    public static Boolean getBooleanValue(String key, Boolean defaultValue) throws CryptoException {
        if (!initialized) {
            return null;
        }
        String v = props.getProperty(key);
        return v != null ? toBoolean(v) : defaultValue;
    }

    /**
     * Accepts "1" or "true" in any case as true, and "0" or "false" in any case as false. Anything
     * else, such as "yes", throws.
     */
    private static Boolean toBoolean(String v) throws CryptoException {
        if (v == null) {
            return null;
        }
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) {
            return false;
        }
        throw new CryptoException(
                "Il valore specificato per il tipo 'boolean' " +
                        "non e' valido (" + v + ")");
    }

    /**
     * Treats null and whitespace-only text as empty, so a host of "  " counts as unset.
     */
    private static boolean isEmpty(String v) {
        return v == null || v.trim().length() == 0;
    }

    /**
     * Lists the current property names, including AUTH once setProxy has added it. The order
     * follows the Properties key set and is not sorted.
     */
    public static List<String> getKeys() {
        if (!initialized) {
            return null;
        }
        List<String> keys = new ArrayList<String>();
        for (Object k : props.keySet()) {
            keys.add((String) k);
        }
        return keys;
    }

    /**
     * Main di prova per la lettura del file di configurazione
     *
     * @param args
     * @throws CryptoException
     */
    public static void main(String args[]) throws CryptoException {
        String fileName = "C:\\work\\workspaces\\2022-09\\default\\crypto\\cfg\\Cryptotools.properties";
        // Stops if loading failed, since getKeys would then return null.
        if (!initialize(fileName)) return;
        for (String k : getKeys()) {
            System.out.println(k + " = " + getStringValue(k, "?"));
        }
    }
}
