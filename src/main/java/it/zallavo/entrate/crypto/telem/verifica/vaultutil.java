/*
 * Opens a key store, either from a file or from a PKCS#11 token, and looks up key entries,
 * certificates, private keys and public keys in it, mostly by a key-usage bit index. A constructor
 * records the path and store type, and Open loads the store and keeps the password. Every lookup
 * afterwards reads the loaded keystore field and reuses that password for key entries, so Open
 * must come first. The PKCS#11 provider is a static field shared by all instances. The store can
 * also be rewritten under a new password, or have its key entries copied into another file.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class vaultutil
{
		/**
		 * Set by either Open method and null until then, so the lookups need one of them to have
		 * run first.
		 */
		private KeyStore keystore=null;
		/**
		 * Static, so a provider passed to the four-argument constructor or to setProvider replaces
		 * the one every instance uses for PKCS11 loading.
		 */
		private static Provider provider=null;
		private String keystorepath = null;
		/**
		 * Password given to Open, reused both to load the store and to unlock every private key
		 * entry read later.
		 */
		private String password=null;
	
		/**
		 * 0 when the path is the word smartcard in any case, 1 when it ends in p12, pfx or pkcs12,
		 * and 2 otherwise; loadCryptographyEnv loads 1 and 2 the same way, as a file.
		 */
		private int tipo =0;
		private String tipoKs = "";
		/**
		 * Empty means KeyStore.getInstance picks the first installed provider that supports
		 * tipoKs; any other value names the provider to use.
		 */
		private String KsproviderName = "";
		/**
		 * Never sets tipo 1, but a file path gets 2, which loads the same way; the static provider
		 * is overwritten with p even when the path is a file.
		 */
		public  vaultutil(String ks,String tipo_ks,String provider_name,Provider p )
		{
			keystorepath = ks;
			
			if (ks.equalsIgnoreCase("smartcard")) 
				tipo = 0;
			else
				tipo=2;
			KsproviderName=provider_name;
			tipoKs = tipo_ks;
			provider=p;
		}
		
		/**
		 * The store type is PKCS12 whatever the file extension, and the provider name stays empty.
		 */
		public vaultutil(String ks)
		{
			if (ks.equalsIgnoreCase("smartcard"))  
				tipo = 0;
			else if(ks.toLowerCase().endsWith("p12") || ks.toLowerCase().endsWith("pfx") || ks.toLowerCase().endsWith("pkcs12"))  
				tipo = 1;
			else
				tipo=2;
			keystorepath = ks;
			tipoKs="PKCS12";
		}
		
		public vaultutil(String ks,String tipo_ks)
		{
			if (ks.equalsIgnoreCase("smartcard"))  
				tipo = 0;
			else if(ks.toLowerCase().endsWith("p12") || ks.toLowerCase().endsWith("pfx") || ks.toLowerCase().endsWith("pkcs12"))  
				tipo = 1;
			else
				tipo=2;
			keystorepath = ks;
			tipoKs=tipo_ks;
		}
		
		/**
		 * Must run before any lookup; a missing file, an unreadable file or a wrong password
		 * surfaces as RepositoryException from loadCryptographyEnv.
		 */
		public void Open(String pwd) throws Exception
		{
			password = pwd;

			keystore = loadCryptographyEnv();
			
		}
		
	    private KeyStore loadCryptographyEnv() throws Exception 
	    {
	        KeyStore ks = null;

	        if (tipo == 1 || tipo == 2) 
	        {
	        		// Missing and unreadable files fail early, with codes 1 and 2, before any
	        		// stream is opened.
	        		File fd = new File(keystorepath);
        			if (!fd.exists()) throw new RepositoryException("Il repository di firma "+keystorepath+" non e' presente",1);
        			if (!fd.canRead()) throw new RepositoryException("Il repository di firma "+keystorepath+" non puo' essere letto",2);	        			
		    		FileInputStream fis = null;
		            try 
		            {
		                fis = new FileInputStream(keystorepath);
		    			if (KsproviderName.equals("")) ks = KeyStore.getInstance(tipoKs);
		    			else ks = KeyStore.getInstance(tipoKs, KsproviderName);
		                ks.load(fis, password.toCharArray());
		                CTLog.log5("Keystore aperto correttamente");
		            } 
		            catch (IOException ioe) 
		            {
		            	ioe.printStackTrace();
		                CTLog.log2("ERRORE: " + ioe.getMessage());
		            	// A message ending in illegal key size means the JCE refused the store's
		            	// key length and is reported as code 2; every other IOException becomes
		            	// code 3.
		            	if(ioe.getMessage().toLowerCase().endsWith("illegal key size"))
		            		throw new RepositoryException("JCE Policy Files non installate", 2);
		            	else
		            		throw new RepositoryException("Password errata o formato del repository non riconosciuto o provider non corretto", 3);
		            }
		            finally 
		            {
		                try 
		                { 
		                	fis.close();
		                }
		                catch (Exception e) {}
		            }
	        		fis.close();
	        }
	        else
	        {
				// In the token branch the static provider must already be set; loading with a null
				// stream logs into the token with the password as PIN.
				ks = KeyStore.getInstance ( "PKCS11", provider );
			    ks.load(null,password.toCharArray());
				CTLog.log4(ks.toString());
			}  
	        return ks;
	    }
	    
	    public void cambioPassword(String keyStorePassword) throws Exception
	    {
	    	// Serializes the whole loaded store under keyStorePassword and overwrites the file at
	    	// keystorepath; with no store loaded, nothing is written.
	    	ByteArrayOutputStream keyStoreOutputStream = new ByteArrayOutputStream();
	    	if(keystore!=null) {
	    		keystore.store(keyStoreOutputStream, keyStorePassword.toCharArray());
	    		Files.write(Paths.get(keystorepath), keyStoreOutputStream.toByteArray());
	    	}
	   	
	    	keyStoreOutputStream.close();
	    }

	      /**
	       * Passes an empty provider name, so kstipo is resolved through the default provider
	       * lookup.
	       */
	      public void copiaKs(String pin,String keystorepath,String kstipo) throws Exception
	      {
	    	  copiaKs(pin, keystorepath, kstipo, "");
	      }
	      /**
	       * Copies every key entry of the opened keystore into the store at the keystorepath
	       * parameter, which shadows the field. The target is created if missing. Each key and the
	       * target store are protected with pin. If the target fails to load, the failure is
	       * printed and thrown, and nothing is written.
	       */
	      public void copiaKs(String pin,String keystorepath,String kstipo,String provider) throws Exception
	      {
	  	      FileInputStream fis2 = null;
	  		  FileOutputStream fos = null;
	  		  X509Certificate cert = null;
	          KeyStore keystore_nuovo = null;
	          if(provider.equals(""))keystore_nuovo= KeyStore.getInstance(kstipo);
	          else keystore_nuovo= KeyStore.getInstance(kstipo,provider);
	          
	          try 
	          {
	  			File fd = new File(keystorepath);
	  			if(fd.exists())
	  			{
	  				fis2 = new FileInputStream(keystorepath);
					keystore_nuovo.load(fis2,pin.toCharArray()); 
	  			}
	  			else 
	  			{
	  				// A missing target starts as an empty store, which load(null, null)
	  				// initialises.
	  				keystore_nuovo.load(null, null);
	  			}	
	          } 
	          catch (Exception e) {
	  			e.printStackTrace();
	  	    	if(e.getMessage().toLowerCase().endsWith("illegal key size"))
	  			 CTLog.log3("JCE Policy Files non installate");
	  	    	else System.out.println("Password errata o formato del repository non riconosciuto");
	  			throw e;
	  		   }
	  		    String alias;
	  			// Reads from the keystore field, so Open must have run; entries that hold only a
	  			// trusted certificate are skipped.
	  			Enumeration<String> enumer = keystore.aliases();
			    while (enumer.hasMoreElements())
			    {
			    	alias = enumer.nextElement();
		    		if(keystore.isKeyEntry(alias))
		    		{
		    			System.out.println("Selezionato certificato relativo all'alias \"" + alias +"\"");
			    		cert = (X509Certificate) keystore.getCertificate(alias);
			    		if (cert == null)
		                {
		                    throw new Exception(
		                            "Certificato relativo all'alias "
		                                    + alias + " non trovato");
		                }
			    		// Source keys are unlocked with the password given to Open, while the
			    		// copies are protected with pin.
			    		Key selectedSignatureKey = keystore.getKey(alias,password.toCharArray());
			    		if (selectedSignatureKey == null)
		                {
		                    throw new Exception("chiave relativa all'alias "
		                            + alias + " non trovata");
		                }
			   			X509Certificate certs[]= new X509Certificate[1];
			   			certs[0]=cert;
			   		
				   		if (selectedSignatureKey!=null)
				   		{
				   		  // Clears any entry under the same alias in the target, so the copied key
				   		  // replaces it.
				   		  keystore_nuovo.deleteEntry(alias);
				   		  keystore_nuovo.setKeyEntry(alias, selectedSignatureKey, pin.toCharArray(), new Certificate[] {cert});
				          CTLog.log3("Aggiunta chiave relativa all'alias \"" + alias + "\"");
				   		}
		    		}
		    	}
		    // The target file is opened only after every entry has been copied, so an exception in
		    // the loop leaves it as it was.
		    keystore_nuovo.store(fos= new FileOutputStream(keystorepath), pin.toCharArray());
		    fos.close();
		    CTLog.log3("Il keystore "+keystorepath+" e' stato creato");
	  		return;
	     }
		
		/**
		 * Loads a caller-supplied KeyStore instead of building one, then keeps it and pwd for
		 * later lookups; the token case matches only the exact upper-case word SMARTCARD, unlike
		 * the constructors.
		 */
		public  void Open(String repos,KeyStore ks,String pwd) throws Exception
		{
			keystore=ks;
			password = pwd;
			FileInputStream fis = null;
						    		
			if (repos.equals("SMARTCARD"))
	        {
			    ks.load(null,pwd.toCharArray());
	        }
	        else
	        {
	        		File fd = new File(repos);
        			if (!fd.exists()) throw new RepositoryException("Il repository di firma "+repos+" non e' presente",1);
        			if (!fd.canRead()) throw new RepositoryException("Il repository di firma "+repos+" non e' presente",2);	        			
		    			fis = new FileInputStream(repos);

		            try 
		            {
		                ks.load(fis, pwd.toCharArray());
		            } 
		            catch (IOException ioe) 
		            {
		            	ioe.printStackTrace();
		            	// Any IOException from load, whatever its cause, becomes code 3.
		            	throw new RepositoryException("La password specificata potrebbe non essere corretta",3);
		            }
	        		fis.close();
	        }
		}
		
		public X509Certificate [] getCertificates() throws Exception
		{
			try 
			{
				Vector<X509Certificate> certList = new Vector<X509Certificate>();
				String alias;
				
				Enumeration<String> aliasesEnum = keystore.aliases();
				 
				// Counts every alias, key entry or not, so the exception below fires only for a
				// store with no entries at all.
				int numcerts = 0;

				while (aliasesEnum.hasMoreElements()) 
				{
						numcerts++;
						alias = aliasesEnum.nextElement();
						if(keystore.isKeyEntry(alias))
						{
							X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
							certList.add(cert);
						}
				}
				    
				if (numcerts == 0) {
					throw new Exception("No Encryption Certificate found");
				}
	
				// A store holding only trusted-certificate entries yields null rather than an
				// empty array.
				if (certList.isEmpty()) {
					return null;
				}
	
				return certList.toArray(new X509Certificate[0]);
			}
			catch (Throwable t) {
				throw new Exception(t);
			}
		}
		
		/**
		 * Resolves the alias through getAliasPrivateKey, so it throws whenever no key entry has
		 * the usage bit ku.
		 */
		public X509Certificate getCertificate(int ku) throws Exception
		{
			
			String s = this.getAliasPrivateKey(ku);
			X509Certificate cert = (X509Certificate) keystore.getCertificate(s);
			return cert;
		}
		/**
		 * A null or empty alias falls back to the key-usage lookup; any other alias is read
		 * directly, giving null if the store has no such alias.
		 */
		public X509Certificate getCertificate(int ku, String alias) throws Exception
		{
			X509Certificate cert=null;
			if(alias!=null)
			{
				if(!alias.equals("")) cert = (X509Certificate) keystore.getCertificate(alias);
				else cert=this.getCertificate(ku);
			}
			else
			{
				cert=this.getCertificate(ku);
			}
			return cert;
		}
		
		/**
		 * Pairs every alias returned by getAliasesPrivateKey with its certificate; when none
		 * match, the result is an empty array, not an exception.
		 */
		public CertsAndAliases[] getCertificateByKU(int ku) throws Exception 
		{
			String s[] = this.getAliasesPrivateKey(ku);
			int len = s.length;
			CertsAndAliases[]certsanaliases = new CertsAndAliases[len];
			X509Certificate cert  = null;
			if(len>0)
			{
				for(int i=0;i<len;i++)
				{
					cert = (X509Certificate) keystore.getCertificate(s[i]);
					certsanaliases[i] = new CertsAndAliases(s[i],cert);
				}
			}
			return (certsanaliases);
		}
		public static void setProvider(Provider prov)
		{
			provider = prov;
		}
		public static Provider getProvider() throws Exception
		{	
		  return provider;
	 	}
		/**
		 * ku picks the alias as in getAliasPrivateKey, and the key is unlocked with the password
		 * from Open.
		 */
		public  PrivateKey getPrivateKey(int ku) throws Exception
		{
				 String s = this.getAliasPrivateKey(ku);
		         PrivateKey pk = (PrivateKey)keystore.getKey(s,password.toCharArray());
		         return pk;
		}
		public  PrivateKey getPrivateKey(int ku,String alias) throws Exception
		{
		                PrivateKey pk = (PrivateKey)keystore.getKey(alias,password.toCharArray());
		    			return pk;
		 	}
		
		public  PublicKey getPublicKey(int ku) throws Exception
		{
				String s = this.getAliasPrivateKey(ku);
		        X509Certificate cert = (X509Certificate)keystore.getCertificate(s);
		        PublicKey  publickey=cert.getPublicKey();
				return publickey;
		}
		/**
		 * Returns the public key, taken from the certificate, of the key entry chosen by
		 * getAliasFirstPrivateKey.
		 */
		public PublicKey getFirstPrivateKey() throws Exception
		{
				String s = this.getAliasFirstPrivateKey();
		        X509Certificate cert = (X509Certificate)keystore.getCertificate(s);
		        PublicKey  publickey=cert.getPublicKey();
				return publickey;
		}
		
		/**
		 * Picks the first key entry, in alias order, whose chain starts with a certificate.
		 */
		public  String getAliasFirstPrivateKey() throws Exception
		{
		    Enumeration en = keystore.aliases();
		  	String ALIAS = "";
		  	Vector vectaliases=new Vector();
		  	X509Certificate cert =null;
		  	   	
		  	
		  	while(en.hasMoreElements())
		  		vectaliases.add(en.nextElement());
		  	
		  	String []aliases =(String[])vectaliases.toArray(new String[0]);
		  	
		  	for (int i=0;i < aliases.length; i++)
		    {
				if(keystore.isKeyEntry(aliases[i]))
		    	{
		    		Certificate[] certs = keystore.getCertificateChain(aliases[i]);
	  				cert = (X509Certificate)certs[0];
	    			if(cert!=null) 
	    			{
	    				ALIAS=aliases[i];
	    				break;
	    			}
				}
		    }
			// An empty store is an error with code 0, while a store with entries but no qualifying
			// key entry returns the empty string.
			if(aliases.length==0) throw new RepositoryException("Il repository non contiene certificati ", 0);
			// More than one alias of any kind is only logged, and the first match is still
			// returned.
			if(aliases.length>1) CTLog.log2("Il repository contiene >1 certificati");
		  	return ALIAS;
		}
		
		/**
		 * ku indexes the array from X509Certificate.getKeyUsage in X.509 KeyUsage bit order, for
		 * example 0 for digitalSignature and 2 for keyEncipherment; an index past the array's end
		 * throws.
		 */
		public  String getAliasPrivateKey(int ku) throws Exception
		{
		    Enumeration en = keystore.aliases();
		  	String ALIAS = "";
		  	Vector vectaliases=new Vector();
		  	X509Certificate cert =null;
		  	int count =0;
		  	   	
		  	
		  	while(en.hasMoreElements())
		  		vectaliases.add(en.nextElement());
		  	
		  	String []aliases =(String[])vectaliases.toArray(new String[0]);
		  	
		  	for (int i=0;i < aliases.length; i++)
		    {
				// Only key entries are tested, and a certificate without a key usage extension
				// (getKeyUsage null) never matches.
				if(keystore.isKeyEntry(aliases[i]))
		    	{
					ALIAS =aliases[i];
					cert = (X509Certificate)keystore.getCertificate(ALIAS);
		    		if(cert!=null)
		    		{
		    			if(cert.getKeyUsage()!=null)
		    			{
		    				// The first match wins: if alias a has only bit 0 and alias b has bit
		    				// 2, ku 2 skips a and returns b.
		    				if(cert.getKeyUsage()[ku])
		    				 {
		    					count++;
		    					break;
		    				 }
		    			}	
		    		}
		    		else CTLog.log3("Nessun certificato e' associato all'alias  "+ALIAS);	
		    		CTLog.log5("Trovato Alias: "+ALIAS);
				}
		    }
			// ALIAS holds the last key entry examined even when nothing matched, and this throw
			// keeps that alias from being returned.
			if(count==0) throw new RepositoryException("Il repository non contiene certificati per il keyusage specificato: "+ku, 0);
			if(count>1) throw new RepositoryException("Il repository contiene >1 certificati per il keyusage specificato: "+ku, 4);
		  	return ALIAS;
		}
		
		/**
		 * Unlike getAliasPrivateKey, tests every alias, key entry or not, and collects all matches
		 * in enumeration order; no match gives an empty array.
		 */
		public  String[] getAliasesPrivateKey(int ku) throws Exception
		{
			Vector<String> aliases_v = new Vector<String>();
		
			X509Certificate cert = null;
			String aliases[]=null;
			Enumeration<String> en = keystore.aliases();
			while(en.hasMoreElements())
			{
			  String alias = en.nextElement();
		      cert = (X509Certificate)keystore.getCertificate(alias);
			  if( cert.getKeyUsage()!=null)
			   	  if(cert.getKeyUsage()[ku])
			   		aliases_v.add(alias);
			}
			aliases = aliases_v.toArray(new String[0]);
			return aliases;
		}
}
