/*
 * Exposes keystore operations through a thin facade: each constructor builds one vaultutil from a
 * keystore string, plus an optional keystore type, provider name and Provider. Every instance
 * method passes its arguments unchanged to that delegate and returns its result. The only state
 * kept here is that delegate and a static provider name shared by all instances.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class Vault {
	
	/**
	 * Assigned in every constructor, so each instance method always has a delegate to call.
	 */
	private vaultutil vu = null;
	/**
	 * Static, so setProviderName changes it for every Vault at once; the constructors and
	 * forwarding methods shown here do not read it.
	 */
	static String providerName = null;

	public Vault(String ks, String tipo_ks, String providername, Provider p)
	{
		   vu = new vaultutil(ks, tipo_ks, providername, p);
	}
	
	public Vault(String ks, String tipo_ks)
	{
		vu = new vaultutil(ks, tipo_ks);
	}
	
public Vault(String ks)
{
	vu = new vaultutil(ks);
}


public static void setProviderName(String provider) {
	  providerName = provider;
}

public void Open(String pwd) throws Exception {
	vu.Open(pwd);
	  }

public void cambioPassword(String keyStorePassword) throws Exception {
	vu.cambioPassword(keyStorePassword);
}

/**
 * This overload hands the delegate an already built KeyStore and a repository string along with
 * the password.
 */
public void Open(String repos, KeyStore ks, String pwd) throws Exception
{
	vu.Open(repos, ks, pwd);
}

public X509Certificate[] getCertificates() throws Exception
  {
	    return vu.getCertificates();
  }

public X509Certificate getCertificate(int ku) throws Exception
  {
       return vu.getCertificate(ku);
  }


public X509Certificate getCertificate(int ku, String alias) throws Exception
  {
       return vu.getCertificate(ku, alias);
  }

public java.security.PublicKey getFirstPrivateKey() throws Exception
{
     return vu.getFirstPrivateKey();
}

public java.lang.String getAliasFirstPrivateKey() throws Exception
{
     return vu.getAliasFirstPrivateKey();
}

public java.security.PrivateKey getPrivateKey(int ku) throws Exception
{
     return vu.getPrivateKey(ku);
}

public java.security.PrivateKey getPrivateKey(int ku, String alias) throws Exception
{
     return vu.getPrivateKey(ku, alias);
}

public PublicKey getPublicKey(int ku) throws Exception
{
     return vu.getPublicKey(ku);
}

public String getAliasPrivateKey(int ku) throws Exception
{
    return vu.getAliasPrivateKey(ku);
}

public CertsAndAliases [] getCertificateByKU(int ku) throws Exception
{
    return vu.getCertificateByKU(ku);
}

public void copiaKs(String pin, String ks2, String tipoks, String provider)
throws Exception {
	vu.copiaKs(pin, ks2, tipoks, provider);
}

public void copiaKs(String pin, String ks2, String tipoks)
throws Exception {
	vu.copiaKs(pin, ks2, tipoks);
}

}
