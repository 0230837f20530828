/*
 * Reads properties files into the static fields of parameters, turns the proxy values into JVM
 * proxy system properties and a Basic authorization header, and opens the keystores, certificate
 * store and CRL access used for signing, decrypting and verifying. Loading is split into separate
 * paths: internal_loadEnv, internal_loadSignEnv, internal_loadDecryptEnv and
 * internal_loadVerifyEnv each check a private flag under the class lock. Each does its work on its
 * first successful call and afterwards does nothing or returns the object it cached. All state is
 * static and shared by every caller in the JVM, so the first successful call of each path fixes
 * its configuration. The public load methods are thin wrappers that fill in defaults such as the
 * PKCS12 keystore type before delegating.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class initEnvutil {

  /**
   * Guards for the four loading paths; each is set true only after its path completes without an
   * exception, so a failed attempt is retried on the next call.
   */
  private static boolean loadVerifyEnv_b = false;
  private static boolean loadDecryptEnv_b = false;
  private static boolean loadSignEnv_b = false;
  private static boolean loadEnv_b = false;
   /**
    * Vaults opened by the first successful decrypt and sign loads; later calls return these same
    * objects whatever keystore, PIN or provider they pass.
    */
   private static Vault v_decrypt = null;
   private static Vault v_sign = null;
  

   
    public initEnvutil(){
	}
	/**
	 * Only constructs an instance; nothing is loaded.
	 */
	public static void main(String[] args) {
		initEnvutil ic = new initEnvutil();
	}

	/**
	 * Reads PAR_LOG_CONFIGURATION_FILE, which leggiProperties fills, so log4j.configuration
	 * reflects the file only when this runs after the environment has been loaded.
	 */
	public static void setSystemProperties() throws Exception{
	  if(parameters.PAR_LOG_CONFIGURATION_FILE!=null)
	  	System.setProperty("log4j.configuration", parameters.PAR_LOG_CONFIGURATION_FILE);
	  else
	  	CTLog.log2("Il parametro LOG_CONFIGURATION_FILE non e' stato definito");

		InetAddress addr;
		// The local host name is published as the servername system property; if the host cannot
		// be resolved the exception is swallowed and the property keeps any earlier value or stays
		// unset.
		try {
			addr = InetAddress.getLocalHost();
			String hostname = addr.getHostName();
			System.setProperty("servername", hostname);
		} catch (UnknownHostException e) {
		}
		// Sets the JNDI initial context factory unconditionally, replacing any factory configured
		// before this call.
		System.setProperty("java.naming.factory.initial",
				"it.zallavo.logging.utility.InitialPropertiesContextFactory");
	}

	/**
	 * Applies only the proxy subset of a user properties file on top of whatever leggiProperties
	 * loaded, then installs the proxy system properties and logs the parameters.
	 */
	public static void leggiUserProperties(String propfile)
			throws Exception {
		Properties p2 = System.getProperties();
		System.setProperties(p2);
		Properties p = new Properties();
		// The throwaway instance only serves to reach this class's loader, so propfile is first
		// looked up as a classpath resource; a missing resource yields a null stream.
		InputStream stream = new initEnvutil().getClass()
				.getClassLoader().getResourceAsStream(propfile);
		// The early return depends on a file existing at propfile on the file system, so a name
		// that resolves only on the classpath is never read and nothing in parameters changes.
		File fd = new File(propfile);
		if (!fd.exists())
			return;
		try {
			try {
				// A null stream makes Properties.load throw, which sends control to the
				// file-system read; the finally block closes only the classpath stream.
				p.load(stream);
			} catch (Exception e) {
				p.load(new FileInputStream(fd));
			}
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}

		String temp = p.getProperty("PROXYPASSWORD");
		if (temp != null)
			parameters.PAR_PROXYPASSWORD = temp;


		// ENABLEPROXYSETTINGS is taken from this file only when PROXYHOST is also present; a
		// non-numeric value throws NumberFormatException out of the method, leaving the later keys
		// unread.
		temp = p.getProperty("PROXYHOST");
		String proxysett = p.getProperty("ENABLEPROXYSETTINGS");
		if (temp != null && proxysett != null)
			parameters.PAR_ENABLEPROXYSETTINGS = new Integer(proxysett).intValue();

		// Unlike most keys, a missing PROXYHOST, PROXYPORT or PROXYUSER resets the field to an
		// empty string instead of keeping the earlier value, and an empty host or port turns off
		// the system-property block below.
		temp = p.getProperty("PROXYHOST");
		if (temp != null) 
        parameters.PAR_PROXYHOST = temp;
    else
        parameters.PAR_PROXYHOST = "";


		temp = p.getProperty("PROXYPORT");
    if (temp != null)
	    parameters.PAR_PROXYPORT = temp;
	  else
		  parameters.PAR_PROXYPORT = "";

		temp = p.getProperty("PROXYUSER");
		if (temp != null)
			parameters.PAR_PROXYUSER = temp;
	  else
		  parameters.PAR_PROXYUSER = "";

		// USECRLPROXY is normalised to 0 or 1: 0 stays 0 and any other integer, such as 5 or -1,
		// becomes 1; an empty value is ignored and a non-numeric one prints the stack trace and
		// keeps the previous setting.
		temp = p.getProperty("USECRLPROXY");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				try {
					parameters.PAR_USECRLPROXY = new Integer(temp)
							.intValue();
					if (parameters.PAR_USECRLPROXY == 0) {
					}
					else {
						parameters.PAR_USECRLPROXY = 1;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Proxy system properties are written only when proxy settings are enabled and both host
		// and port are non-empty; proxySet is copied only when PAR_PROXYSET is non-null, because
		// Properties rejects null values.
		if (parameters.PAR_ENABLEPROXYSETTINGS == 1) {
			if (parameters.PAR_PROXYHOST != null &&
					parameters.PAR_PROXYPORT != null &&
					!parameters.PAR_PROXYHOST.equals("") &&
					!parameters.PAR_PROXYPORT.equals("")) {
				if(parameters.PAR_PROXYSET != null)
				System.getProperties().put("proxySet", parameters.PAR_PROXYSET);
				System.getProperties().put("https.proxyHost", parameters.PAR_PROXYHOST);
				System.getProperties().put("https.proxyPort", parameters.PAR_PROXYPORT);
				System.getProperties().put("http.proxyHost", parameters.PAR_PROXYHOST);
				System.getProperties().put("http.proxyPort", parameters.PAR_PROXYPORT);
			}
			// PAR_PROXYAUTHORIZATION must be non-null here. With user u and password p the header
			// becomes Basic followed by the Base64 of u:p, giving Basic dTpw; PAR_AUTH is written
			// only when both user and password are non-empty, otherwise it keeps its earlier
			// value.
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
				String pwd = parameters.getProxyPassword();
				if (parameters.PAR_PROXYUSER != null &&
						!parameters.PAR_PROXYUSER.equals("") &&
						pwd != null &&
						!pwd.equals("")) {
					String authString = parameters.PAR_PROXYUSER + ":" + pwd;
					Base64 base=new Base64();
					String auth = "Basic " + new String(base.encode(authString.getBytes()));
                    parameters.PAR_AUTH = auth;
				}
			}
		}
		printParameters();
	}

	
	/**
	 * Reads the main configuration file into parameters without touching system properties; proxy
	 * and provider setup happen afterwards in internal_loadEnv. There is no existence check here,
	 * so if neither the classpath resource nor the file can be read, the FileNotFoundException
	 * propagates.
	 */
	public static void leggiProperties(String propfile) throws Exception {
		Properties p2 = System.getProperties();
		System.setProperties(p2);
		Properties p=new Properties();
		InputStream stream = new initEnvutil().getClass().getClassLoader().getResourceAsStream(propfile);
   		try{
   		try {  	  
		    p.load(stream);	    
	    }
    	catch (Exception e) {
		    try (FileInputStream in = new FileInputStream(new File(propfile))) { p.load(in); }
	    }
   	}finally{
   	    try{
   	        if(stream!=null)
	            stream.close(); 
	    }
   	    catch(Exception e){}
   	}

		// Most string keys overwrite their field only when present, so values already in
		// parameters survive a missing key.
		String temp = p.getProperty("XMLDSIG");
		if (temp != null)
			parameters.PAR_XMLDSIG = temp;

		temp = p.getProperty("SIGNKEY");
		if (temp != null)
			parameters.PAR_SIGNKEY = temp;

		temp = p.getProperty("DECRYPTKEY");
		if (temp != null)
			parameters.PAR_DECRYPTKEY = temp;

		temp = p.getProperty("CERTSSTORE");
		if (temp != null) {
			parameters.PAR_CERTSSTORE = temp;
		}

		// The chained assignment stores the raw lookup first, so a missing CERTSTOREKEY sets the
		// field to null rather than keeping its previous value.
		temp = parameters.PAR_CERTSTOREKEY = p.getProperty("CERTSTOREKEY");
		if (temp != null)
			parameters.PAR_CERTSTOREKEY = temp;

		temp = p.getProperty("PROXYCRLHOST");
		if (temp != null)
			parameters.PAR_PROXYCRLHOST = temp;

		temp = p.getProperty("PROXYPASSWORD");
		if (temp != null)
			parameters.PAR_PROXYPASSWORD = temp;


		temp = p.getProperty("PROXYCRLPORT");
		if (temp != null)
			parameters.PAR_PROXYCRLPORT = temp;

		temp = p.getProperty("PROXYCRLURL");
		if (temp != null)
			parameters.PAR_PROXYCRLURL = temp;

		temp = p.getProperty("PROXYOCSPURL");
		if (temp != null)
			parameters.PAR_PROXYOCSPURL = temp;


		// As in leggiUserProperties, a missing proxy host, port or user resets the field to an
		// empty string.
		temp = p.getProperty("PROXYHOST");
		if (temp != null)
			parameters.PAR_PROXYHOST = temp;
	  else
		  parameters.PAR_PROXYHOST = "";

		
		temp = p.getProperty("PROXYPORT");
		if (temp != null)
			parameters.PAR_PROXYPORT = temp;
	  else
		  parameters.PAR_PROXYPORT = "";

		temp = p.getProperty("PROXYUSER");
		if (temp != null)
			parameters.PAR_PROXYUSER = temp;
	  else
		  parameters.PAR_PROXYUSER = "";

		// Only the integer 1 enables proxy settings; any other integer, for example 2, stores 0.
		// Empty values are ignored and unparsable ones print a stack trace and leave the field
		// unchanged.
		temp = p.getProperty("ENABLEPROXYSETTINGS");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				try {
					int proxy_set = new Integer(temp).intValue();
					if (proxy_set == 1) {
						parameters.PAR_ENABLEPROXYSETTINGS = 1;
					}
					else {
						parameters.PAR_ENABLEPROXYSETTINGS = 0;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// An empty LOG_LEVEL is skipped, so the previous level is kept.
		temp = p.getProperty("LOG_LEVEL");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				parameters.PAR_LOG_LEVEL = temp;
			}
		}

		temp = p.getProperty("LISTACER");
		if (temp != null)
			parameters.PAR_LISTACER = temp;

		temp = p.getProperty("IMPORTCA");
		if (temp != null)
			parameters.PAR_IMPORTCA = temp;

		temp = p.getProperty("BASE64ALLOWED");
		if (temp != null)
			parameters.PAR_BASE64ALLOWED = temp;

		temp = p.getProperty("PROXYAUTHORIZATION");
		if (temp != null)
			parameters.PAR_PROXYAUTHORIZATION = temp;

		temp = p.getProperty("ENROLLDN");
		if (temp != null)
			parameters.PAR_ENROLLDN = temp;

		temp = p.getProperty("POLICY_FIRMA");
		if (temp != null)
			parameters.PAR_POLICY_FIRMA = temp;

		temp = p.getProperty("POLICY_MARCA");
		if (temp != null)
			parameters.PAR_POLICY_MARCA = temp;

		temp = p.getProperty("CHECKNESTEDSIGNATURES");
		if (temp != null)
			parameters.PAR_CHECKNESTEDSIGNATURES = temp;

		temp = p.getProperty("FORMATCHECK");
		if (temp != null)
			parameters.PAR_FORMATCHECK = temp;

		temp = p.getProperty("SIGNASCADES");
		if (temp != null)
			parameters.PAR_SIGNASCADES = temp;

		temp = p.getProperty("SHAALGORITHM");
		if (temp != null)
			parameters.PAR_SHAALGORITHM = temp;


		temp = p.getProperty("KEYUSAGEALLOWED");
		if (temp != null)
			parameters.PAR_KEYUSAGEALLOWED = temp;

		temp = p.getProperty("CERTIFICATECHECK");
		if (temp != null)
			parameters.PAR_CERTIFICATECHECK = temp;

		temp = p.getProperty("FIRMASCADUTO");
		if (temp != null)
			parameters.PAR_FIRMASCADUTO = temp;

		temp = p.getProperty("CIFRASCADUTO");
		if (temp != null)
			parameters.PAR_CIFRASCADUTO = temp;

		temp = p.getProperty("ENABLECRLCHECK");
		if (temp != null) {
			parameters.PAR_ENABLECRLCHECK = temp;
		}

		temp = p.getProperty("CRL_CACHE");
		if (temp != null) {
			parameters.PAR_CRL_CACHE = temp;
		}

		temp = p.getProperty("USECRLPROXY");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				try {
					parameters.PAR_USECRLPROXY = new Integer(temp)
							.intValue();
					if (parameters.PAR_USECRLPROXY == 0) {
					}
					else {
						parameters.PAR_USECRLPROXY = 1;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Same 0-or-1 normalisation as USECRLPROXY: 3 becomes 1 and 0 stays 0.
		temp = p.getProperty("AUTOMATIC_TSL_DOWNLOAD");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				try {
					parameters.PAR_AUTOMATIC_TSL_DOWNLOAD = new Integer(temp)
							.intValue();
					if (parameters.PAR_AUTOMATIC_TSL_DOWNLOAD == 0) {
					}
					else {
						parameters.PAR_AUTOMATIC_TSL_DOWNLOAD = 1;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A missing CRLTYPE resets the field to an empty string rather than keeping its earlier
		// value.
		temp = p.getProperty("CRLTYPE");
		if (temp != null)
			parameters.PAR_CRLTYPE = temp;
	  else
		  parameters.PAR_CRLTYPE = "";
		
		// For the TSL hash settings and TEMPDIR, both a missing and an empty value leave the field
		// unchanged.
		temp = p.getProperty("HASH_SIGNINGCERTS_TSL_IT");
		if (temp != null)
			if (!temp.equals(""))
				parameters.PAR_HASH_SIGNINGCERTS_TSL_IT = temp;

		temp = p.getProperty("HASH_ALG_TSL_EU");
		if (temp != null)
			if (!temp.equals(""))
				parameters.PAR_HASH_ALG_TSL_EU = temp;

		temp = p.getProperty("HASH_ALG_TSL_IT");
		if (temp != null)
			if (!temp.equals(""))
				parameters.PAR_HASH_ALG_TSL_IT = temp;


		temp = p.getProperty("TEMPDIR");
		if (temp != null)
			if (!temp.equals(""))
				parameters.TEMPDIR = temp;

		// An empty STREAMBUFFERSIZE is skipped; a non-numeric one prints a stack trace and keeps
		// the previous size.
		temp = p.getProperty("STREAMBUFFERSIZE");
		if (temp != null) {
			if (temp.equals("")) {
			}
			else {
				try {
					parameters.PAR_STREAMBUFFERSIZE = new Integer(temp).intValue();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// An empty value is not filtered out here, so it fails parsing, prints a stack trace and
		// keeps the previous timeout.
		temp = p.getProperty("CONNECTION_TIMEOUT");
		if (temp != null) {
			try {
				parameters.PAR_CONNECTION_TIMEOUT = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// READ_TIMEOUT is the one integer that falls back to 0 when the key is absent; a bad value
		// keeps whatever was there before.
		temp = p.getProperty("READ_TIMEOUT");
    if (temp == null) {
	    parameters.PAR_READ_TIMEOUT = 0;
    }
    else {
	    try {
		    parameters.PAR_READ_TIMEOUT = new Integer(temp).intValue();
	    }
	    catch (Exception e) {
		    e.printStackTrace();
	    }
	  }

		temp = p.getProperty("TIMESTAMP_MUST_BE_PRESENT");
		if (temp != null) {
			try {
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// PRINT_CERTS is the only setting that resets to 0 on a parse failure instead of keeping
		// its previous value.
		temp = p.getProperty("PRINT_CERTS");
		if (temp != null) {
			try {
				parameters.PAR_PRINT_CERTS = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
				parameters.PAR_PRINT_CERTS = 0;
			}
		}

		temp = p.getProperty("SIGNINGTIME_MUST_BE_PRESENT");
		if (temp != null) {
			try {
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		temp = p.getProperty("LEGGIIMPRONTAMARCA");
		if (temp != null) {
			try {
				parameters.PAR_LEGGIIMPRONTAMARCA = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		temp = p.getProperty("URLTSSRESPONDER");
		if (temp != null)
			parameters.PAR_URLTSSRESPONDER = temp;

		
		temp = p.getProperty("USERTSSRESPONDER");
		if (temp != null)
			parameters.PAR_USERTSSRESPONDER = temp;
		
		temp = p.getProperty("KS_TSSRESPONDER");
		if (temp != null)
			parameters.PAR_KS_TSSRESPONDER = temp;

		temp = p.getProperty("URL_TSL_EUROPEA");
		if (temp != null)
			parameters.PAR_URL_TSL_EUROPEA = temp;

		temp = p.getProperty("URL_TSL_ITALIANA");
		if (temp != null)
			parameters.PAR_URL_TSL_ITALIANA = temp;

		temp = p.getProperty("SSLKEYSTOREPATH");
		if (temp != null)
			parameters.PAR_SSLKEYSTOREPATH = temp;


		temp = p.getProperty("FIRMAREMOTASERVER");
		if (temp != null)
			parameters.PAR_FIRMAREMOTASERVER = temp;
		
		// FIRMAREMOTAPORT is parsed without a guard: a non-numeric value throws
		// NumberFormatException out of leggiProperties and every key after it stays unread. The
		// same applies to MAX_CRL_ENTRY, MIN_CRL_DIM, CRL_HASHING, ADDALLCRL_ON_BOOT and both
		// log4j flags below.
		temp = p.getProperty("FIRMAREMOTAPORT");
		if (temp != null)
			parameters.PAR_FIRMAREMOTAPORT = new Integer(temp).intValue();
		
		temp = p.getProperty("CANCELLATEMPORANEA");
		if (temp != null) {
			try {
				parameters.PAR_CANCELLATEMPORANEA = new Integer(temp).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		temp = p.getProperty("MAX_CRL_ENTRY");
		if (temp != null)
			parameters.PAR_MAX_CRL_ENTRY = new Integer(temp).intValue();

   		temp = p.getProperty("MIN_CRL_DIM");
		if (temp != null)
			parameters.PAR_MIN_CRL_DIM = new Integer(temp).intValue();
		
		temp = p.getProperty("CRL_HASHING");
		if (temp != null)
      parameters.PAR_CRL_HASHING = new Integer(temp).intValue();

		temp = p.getProperty("ADDALLCRL_ON_BOOT");
		if (temp != null)
      parameters.PAR_ADDALLCRL_ON_BOOT = new Integer(temp).intValue();

		// URL_ARCHIVIO_TSL, URL_ATR, LOG_CONFIGURATION_FILE and ALIAS_FIRMA are set to null when
		// absent, so a file without them clears earlier values.
		temp = p.getProperty("URL_ARCHIVIO_TSL");
		if(temp !=  null) 	
		   parameters.PAR_URL_ARCHIVIO_TSL = temp;
			else 
			parameters.PAR_URL_ARCHIVIO_TSL = null;

		temp = p.getProperty("URL_ATR");
		if(temp !=  null)
		   parameters.PAR_URL_ATR = temp;
		else 
		   parameters.PAR_URL_ATR = null;
		 
		// A null LOG_CONFIGURATION_FILE makes setSystemProperties log a message instead of setting
		// log4j.configuration.
		temp = p.getProperty("LOG_CONFIGURATION_FILE");
		if(temp !=  null)
		   parameters.PAR_LOG_CONFIGURATION_FILE = temp;
		else 
		   parameters.PAR_LOG_CONFIGURATION_FILE = null;

		temp = p.getProperty("ENABLE_LOG4J_LOGGING");
		if (temp != null)
      parameters.PAR_ENABLE_LOG4J_LOGGING = new Integer(temp).intValue();

		temp = p.getProperty("ENABLE_LOG4J_SETTINGS");
		if (temp != null)
      parameters.PAR_ENABLE_LOG4J_SETTINGS = new Integer(temp).intValue();

		temp = p.getProperty("ALIAS_FIRMA");
		if(temp !=  null) 	
		   parameters.PAR_ALIAS_FIRMA = temp;
			else 
			parameters.PAR_ALIAS_FIRMA = null;
		
		
		temp = p.getProperty("XML_PROVIDER"); 
		if (temp != null)
			parameters.PAR_XML_PROVIDER = temp;
   
		// The TSA and CA keystore settings follow the keep-if-absent rule, and printParameters
		// does not list them.
		temp = p.getProperty("TSAPWD");
        if(temp !=  null) 
		   parameters.PAR_TSAPWD = temp;
		  
		temp = p.getProperty("CATSAKS");
		if(temp !=  null) 
		   parameters.PAR_CATSAKS = temp;
		  
		temp = p.getProperty("TSAURL");
		if(temp !=  null) 
		   parameters.PAR_TSAURL = temp;

		temp = p.getProperty("TSAUSER");
        if(temp !=  null) 
		   parameters.PAR_TSAUSER = temp;
		  
		temp = p.getProperty("CATSAKSPWD");
		if(temp !=  null) 
		   parameters.PAR_CATSAKSPWD = temp;


	}

	/**
	 * Writes each listed parameters field through CTLog.log3 as a key and value line. It only
	 * reads the fields, so it shows whatever the latest load left. Not every key read by
	 * leggiProperties is listed, and ENCRYPTION_ALG and PROXYSET are printed although neither
	 * reader sets them.
	 */
	public static void printParameters() {
		CTLog.log3(
				"********File delle Properties********");
		CTLog.log3("SIGNKEY: " + parameters.PAR_SIGNKEY);
		CTLog.log3("DECRYPTKEY: " + parameters.PAR_DECRYPTKEY);
		CTLog.log3("CERTSSTORE: " + parameters.PAR_CERTSSTORE);
		CTLog.log3("CERTSTOREKEY: " + parameters.PAR_CERTSTOREKEY);
		CTLog.log3("URL_ARCHIVIO_TSL: " + parameters.PAR_URL_ARCHIVIO_TSL);
		CTLog.log3("PROXYHOST: " + parameters.PAR_PROXYHOST);
		CTLog.log3("PROXYPORT: " + parameters.PAR_PROXYPORT);
		CTLog.log3("PROXYSET: " + parameters.PAR_PROXYSET);
		CTLog.log3(
				"PROXYCRLHOST: " + parameters.PAR_PROXYCRLHOST);
		CTLog.log3(
				"PROXYCRLPORT: " + parameters.PAR_PROXYCRLPORT);
		CTLog.log3("PROXYCRLURL: " +
					parameters.PAR_PROXYCRLURL);
		CTLog.log3(
				"PROXYOCSPURL: " + parameters.PAR_PROXYOCSPURL);

		CTLog.log3("PROXYAUTHORIZATION: " +
					parameters.PAR_PROXYAUTHORIZATION);

		CTLog.log3("BASE64ALLOWED: " +
				parameters.PAR_BASE64ALLOWED);
		CTLog.log3("CHECKNESTEDSIGNATURES: " +
				parameters.PAR_CHECKNESTEDSIGNATURES);
		CTLog.log3("FORMATCHECK: " +
				parameters.PAR_FORMATCHECK);
		CTLog.log3("SIGNASCADES: " +
				parameters.PAR_SIGNASCADES);
		CTLog.log3("SHAALGORITHM: " +
				parameters.PAR_SHAALGORITHM);

		CTLog.log3("POLICY_FIRMA: " +
				parameters.PAR_POLICY_FIRMA);
		CTLog.log3("POLICY_MARCA: " +
				parameters.PAR_POLICY_MARCA);

		CTLog.log3("KEYUSAGEALLOWED: " +
				parameters.PAR_KEYUSAGEALLOWED);

		CTLog.log3("CERTIFICATECHECK: " +
				parameters.PAR_CERTIFICATECHECK);
		CTLog.log3("ENABLECRLCHECK: " +
				parameters.PAR_ENABLECRLCHECK);


		CTLog.log3("ENABLEPROXYSETTINGS: " + parameters.PAR_ENABLEPROXYSETTINGS);

		CTLog.log3("URLTSSRESPONDER: " +
				parameters.PAR_URLTSSRESPONDER);
		CTLog.log3("KS_TSSRESPONDER: " +
				parameters.PAR_KS_TSSRESPONDER);

		CTLog.log3("USECRLPROXY: " +
				parameters.PAR_USECRLPROXY);
		CTLog.log3("CRL_CACHE: " +
				parameters.PAR_CRL_CACHE);
		CTLog.log3("LOG_LEVEL: " +
		    parameters.PAR_LOG_LEVEL);
		CTLog.log3("CRL_HASHING: " +
		parameters.PAR_CRL_HASHING);
		CTLog.log3("ADDALLCRL_ON_BOOT: " +
		parameters.PAR_ADDALLCRL_ON_BOOT);

	 	CTLog.log3("MAX_CRL_ENTRY: " +
		parameters.PAR_MAX_CRL_ENTRY);
		CTLog.log3("MIN_CRL_DIM: " +
				parameters.PAR_MIN_CRL_DIM);
		
		CTLog.log3("XMLDSIG: " +
		parameters.PAR_XMLDSIG);

		CTLog.log3("TIMESTAMP_MUST_BE_PRESENT: " +
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT);

		CTLog.log3("SIGNINGTIME_MUST_BE_PRESENT: " +
					parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT);

		CTLog.log3("PRINT_CERTS: " +
					parameters.PAR_PRINT_CERTS);

		CTLog.log3("LEGGIIMPRONTAMARCA: " +
				parameters.PAR_LEGGIIMPRONTAMARCA);

		CTLog.log3("READ_TIMEOUT: " +
				parameters.PAR_READ_TIMEOUT);

		CTLog.log3("CONNECTION_TIMEOUT: " +
				parameters.PAR_CONNECTION_TIMEOUT);

		CTLog.log3("ENCRYPTION_ALG: " +
				parameters.PAR_ENCRYPTION_ALG);

		CTLog.log3("STREAMBUFFERSIZE: " +
				parameters.PAR_STREAMBUFFERSIZE);

    CTLog.log3("LOG_CONFIGURATION_FILE: " +
        parameters.PAR_LOG_CONFIGURATION_FILE);

		CTLog.log3("ENABLE_LOG4J_LOGGING: " +
				parameters.PAR_ENABLE_LOG4J_LOGGING);

		CTLog.log3("ENABLE_LOG4J_SETTINGS: " +
				parameters.PAR_ENABLE_LOG4J_SETTINGS);

		CTLog.log3("URL_TSL_EUROPEA: " +
				parameters.PAR_URL_TSL_EUROPEA);

		CTLog.log3("URL_TSL_ITALIANA: " +
				parameters.PAR_URL_TSL_ITALIANA);

		CTLog.log3("SSLKEYSTOREPATH: " +
				parameters.PAR_SSLKEYSTOREPATH);

	    CTLog.log3("FIRMAREMOTASERVER: " +
	    	    parameters.PAR_FIRMAREMOTASERVER);
		
	    CTLog.log3("FIRMAREMOTAPORT: " +
	    	    parameters.PAR_FIRMAREMOTAPORT);
		
		CTLog.log3("AUTOMATIC_TSL_DOWNLOAD: " +
		    parameters.PAR_AUTOMATIC_TSL_DOWNLOAD);
		
		CTLog.log3("CRLTYPE: " +
			    parameters.PAR_CRLTYPE);

		CTLog.log3("HASH_SIGNINGCERTS_TSL_IT: " +
				parameters.PAR_HASH_SIGNINGCERTS_TSL_IT);

		CTLog.log3("PAR_HASH_ALG_TSL_EU: " +
			    parameters.PAR_HASH_ALG_TSL_EU);

		CTLog.log3("TEMPDIR: " +
			    parameters.TEMPDIR);

	}

	/**
	 * PAR_SIGNKEY must be set. The value "smartcard", in any case, opens the token in mode 0,
	 * and any other value uses the p12 file in mode 1. The tipo argument is not consulted.
	 */
	public static Vault makeVault(String pin, String p12, int tipo)
			throws Exception {
		Vault v_sign=null;
		if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
			v_sign = initEnv.loadSignEnv("smartcard", pin, 0);
		}
		else {
			v_sign = initEnv.loadSignEnv(p12, pin, 1);
		}
		return v_sign;
	}

	/**
	 * Runs the same CertificateUtils.installBCProvider step that internal_loadEnv performs,
	 * without reading any properties.
	 */
	public static void loadProvider() throws Exception {
		CertificateUtils.installBCProvider();
	}


	/**
	 * Public entry points; the work and the locking are in the synchronized internal_ methods they
	 * call.
	 */
	public static void loadEnv(String properties) throws Exception {
		internal_loadEnv(properties);
	}

	public static void loadUserEnv(String properties) throws Exception {
		internal_loadUserEnv(properties);
	}

	/**
	 * Has no guard flag, so every call rereads the user file and rewrites the proxy fields and
	 * system properties.
	 */
	public synchronized static void internal_loadUserEnv(String properties)
			throws Exception {
		leggiUserProperties(properties);
	}

	/**
	 * Only the first successful call reads a file; later calls do nothing, even with a different
	 * properties path. loadEnv_b is set last, so an exception from reading or provider
	 * installation leaves it false and the whole sequence reruns on the next call.
	 */
	public synchronized static void internal_loadEnv(String properties) throws
			Exception {
		if (!loadEnv_b) {
			String versione = "Versione cryptotools: nessuna";
			CTLog.log3(versione);
			
			leggiProperties(properties);
			// Same proxy setup as at the end of leggiUserProperties, applied to the values
			// leggiProperties just loaded; the host, port and authorization rules are identical.
			if (parameters.PAR_ENABLEPROXYSETTINGS == 1) {
				if (parameters.PAR_PROXYHOST != null &&
						parameters.PAR_PROXYPORT != null &&
						!parameters.PAR_PROXYHOST.equals("") &&
						!parameters.PAR_PROXYPORT.equals("")) {
					CTLog.log3("IMPOSTATO IL PROXY " + parameters.PAR_PROXYHOST);
					if(parameters.PAR_PROXYSET != null)
					System.getProperties().put("proxySet", parameters.PAR_PROXYSET);
					System.getProperties().put("https.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("https.proxyPort", parameters.PAR_PROXYPORT);
					System.getProperties().put("http.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("http.proxyPort", parameters.PAR_PROXYPORT);
				}
				if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
					String pwd = parameters.getProxyPassword();
					if (parameters.PAR_PROXYUSER != null &&
							!parameters.PAR_PROXYUSER.equals("") &&
							pwd != null &&
							!pwd.equals("")) {
						String authString = parameters.PAR_PROXYUSER + ":" +
								pwd;
						Base64 base=new Base64();
						String auth = "Basic " + new String(base.encode(authString.getBytes()));
						parameters.PAR_AUTH = auth;
					}
				}
			}
			CertificateUtils.installBCProvider();
			printParameters();
			loadEnv_b = true;
		}
	}

	/**
	 * Opens a PKCS12 file with the PIN only when tipo is 1; any other tipo returns null without
	 * touching the file. Nothing is cached, so each call opens a new KeyStore.
	 */
	public static KeyStore loadCryptographyEnv(String p12, String pin, int tipo)
			throws Exception {
		KeyStore ks = null;
		FileInputStream fis = null;
		if (tipo == 1) {
			fis = new FileInputStream(p12);
			// KeyStore.getInstance with a provider name throws NoSuchProviderException unless a
			// provider named BC is registered.
			ks = KeyStore.getInstance("PKCS12", "BC");
			try {
			ks.load(fis, pin.toCharArray());
			} finally {
			// The stream is closed even when a wrong PIN makes load throw.
			fis.close();
			}
		}
		return ks;
	}


	/**
	 * Both deprecated overloads ignore tipo and always use PKCS12 with the provider name BC.
	 */
	@Deprecated
	public static Vault loadSignEnv(String p12, String pin, int tipo) throws
			Exception {
        return internal_loadSignEnv(p12, pin);
	}

	@Deprecated
	public static Vault loadSignEnv(String p12, String pin) throws
			Exception {
		return internal_loadSignEnv(p12, pin);
	}

	/**
	 * A null or empty tipo_ks falls back to PKCS12; the provider name and object are passed
	 * through unchanged.
	 */
	public static Vault loadSignEnv(String p12, String pin, String tipo_ks, String providername, Provider provider) throws Exception {
		if(tipo_ks!=null && !tipo_ks.equals(""))
		return internal_loadSignEnv(p12, pin,tipo_ks,providername,provider);
	else
		return internal_loadSignEnv(p12,pin,"PKCS12",providername,provider);
	}

	/**
	 * Uses PAR_SIGNKEY as the keystore path, so leggiProperties must have set it first.
	 */
	public static Vault loadSignEnv(String pin) throws Exception {
	 	return internal_loadSignEnv(parameters.PAR_SIGNKEY, pin,"PKCS12","BC",null);
	}


	@Deprecated
	public synchronized static Vault internal_loadSignEnv(String p12, String pin) throws Exception {
		return internal_loadSignEnv( p12,  pin,"PKCS12","BC",null);
	}

	/**
	 * The first successful call builds and opens the signing Vault, using vaultutil.getProvider()
	 * when no Provider object is given; afterwards every call returns that Vault and ignores its
	 * arguments, including the PIN. If Open throws, v_sign holds the unopened Vault but the flag
	 * stays false, so the next call builds a new one.
	 */
	public synchronized static Vault internal_loadSignEnv(String keystore, String pin, String ks_type, String providerName, Provider p) throws
		Exception {
		if (!loadSignEnv_b) {
			v_sign = new Vault(keystore, ks_type, providerName, p != null ? p : vaultutil.getProvider());
			v_sign.Open(pin);
			loadSignEnv_b = true;
		}
		return v_sign;
	}


	/**
	 * Returns 0 at once when VerificaCertificato is false; otherwise it returns the result of
	 * internal_loadVerifyEnv, which is 0 whenever it returns normally.
	 */
	public static int loadVerifyEnv(String repos_pwd, String properties, boolean VerificaCertificato) throws
			Exception {
		if(!VerificaCertificato)
			return 0;


		return internal_loadVerifyEnv(repos_pwd, properties,null);
	}

	/**
	 * Here the skip decision comes from PAR_CERTIFICATECHECK, which must be non-null, so
	 * properties must be loaded first; the value 0 skips loading.
	 */
	public static int loadVerifyEnv(String repos_pwd, String properties) throws
				Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("0"))
			return 0;

		return internal_loadVerifyEnv(repos_pwd, properties,null);
		}
	
   public static int loadVerifyEnv(String repos_pwd, String properties, String policy) throws
               Exception {
       if (parameters.PAR_CERTIFICATECHECK.equals("0"))
           return 0;
   
       return internal_loadVerifyEnv(repos_pwd, properties, policy);
   }

	/**
	 * CRL access object created by the first successful verify load; getCRLAcc returns null until
	 * then, and stays null while certificate checking is switched off.
	 */
	private static GestioneAccessoCRL acc = null;

	public static GestioneAccessoCRL getCRLAcc() {
		return acc;
	}

	/**
	 * Calls CertStorePool.getInstance(), loads the pool with the password, properties path and
	 * policy, then creates the CRL access object. The flag is set only after both succeed, so a
	 * failing load is retried; once it is set, later calls with another policy or password return
	 * 0 without reloading.
	 */
	private synchronized static int internal_loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception {
			if (!loadVerifyEnv_b) {
					CertStorePool.getInstance();
						CTLog.log3("Il certstore \u00c3\u00a8 stato inizializzato in memoria");
				CertStorePool.load(repos_pwd, properties, policy, false);
				acc = new GestioneAccessoCRL();
				loadVerifyEnv_b = true;
			}
			return 0;
		}


		/**
		 * Passes tipo_ks straight through with no PKCS12 fallback; the four-argument overload
		 * below adds that fallback.
		 */
		public static Vault loadDecryptEnv(String p12, String pin,String tipo_ks, String providername,Provider provider) throws Exception {
			return internal_loadDecryptEnv(p12,pin,tipo_ks,providername,provider);
		}

		/**
		 * Uses PKCS12 and, with no Provider object, the provider from vaultutil.getProvider().
		 */
		public synchronized static Vault internal_loadDecryptEnv(String p12, String pin) throws Exception {
			return internal_loadDecryptEnv(p12,pin,"PKCS12","",null);
		}

		/**
		 * Mirrors internal_loadSignEnv with its own flag and cached Vault, so signing and
		 * decryption can use different keystores, but each is fixed by its first successful call.
		 */
		public synchronized static Vault internal_loadDecryptEnv(String p12, String pin, String ks_type, String providerName, Provider p) throws Exception {
			if (!loadDecryptEnv_b) {
				v_decrypt = new Vault(p12, ks_type, providerName, p != null ? p : vaultutil.getProvider());
				v_decrypt.Open(pin);
				loadDecryptEnv_b = true;
			}
			return v_decrypt;
		}

		
	    /**
	     * A null or empty tipo_ks becomes PKCS12 and the Provider object is always null, so
	     * internal_loadDecryptEnv falls back to vaultutil.getProvider().
	     */
	    public static Vault loadDecryptEnv(String p12, String pin, String tipo_ks,String provider) throws Exception {
	    	if (tipo_ks != null && !tipo_ks.equals(""))
	    	    return loadDecryptEnv(p12,pin,tipo_ks,provider,null);
	    	else
	    		return loadDecryptEnv(p12,pin,"PKCS12",provider,null);
	    }

}
