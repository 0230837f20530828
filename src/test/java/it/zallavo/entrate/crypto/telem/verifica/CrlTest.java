/*
 * Checks revocation through CRLs fetched over plain HTTP, through the CRL gateway and from an
 * in-memory LDAP directory, together with the disk and memory caches and the refusal of bad or
 * foreign CRLs. setUp starts the gateway, loads settings that point at it, issues one CRL revoking
 * serial 666, registers the test CA under policy VER_TEST and publishes the CRL in the directory.
 * Each test then picks a fetch mode with mode and checks the code that crlCode returns for a fresh
 * signer. The switches set by mode are static and persist between tests, so every test that
 * depends on them sets them first; TestStore.hits counts downloads per served path, which is how
 * caching is observed.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

class CrlTest {

	static InMemoryDirectoryServer ldap;
	static X509CRL crl;

	@BeforeAll
	static void setUp() throws Exception {
		int gw = TestStore.startGateway();
		TestStore.loadEnv("PROXYCRLHOST=127.0.0.1\nPROXYCRLPORT=" + gw + "\nPROXYCRLURL=crlproxy/crlproxy\nCRL_HASHING=1\n");
		// One day of validity (86400000 ms) with serial 666 revoked: every crlCode(666, ...) below
		// expects 111 and the other serials expect 0.
		crl = TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), 86400000L, null, java.math.BigInteger.valueOf(666));
		TestStore.addCa("TEST", TestStore.caCert);
		TestStore.loadVerifyEnv("VER_TEST=CERTIFICATOBASE,TEST\n");

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("c=IT");
		// Schema checking is off so the entries below can carry the binary CRL attribute without
		// declaring it.
		cfg.setSchema(null);
		// Port 0 lets the system choose a free port, which the tests read back through
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add(new Entry("c=IT", new Attribute("objectClass", "country"), new Attribute("c", "IT")));
		ldap.add(new Entry("o=Test,c=IT", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
		ldap.add(new Entry("cn=CA di prova,o=Test,c=IT", new Attribute("objectClass", "top"),
				new Attribute("cn", "CA di prova"), new Attribute("certificateRevocationList;binary", crl.getEncoded())));
		ldap.startListening();
	}

	@AfterAll
	static void tearDown() {
		ldap.shutDown(true);
	}

	/**
	 * Issues a non-repudiation certificate with the given serial under the test CA, adds each URL
	 * as a CRL distribution point in the order given, then has TestStore sign and verify with it
	 * and returns the CRL check code.
	 */
	static int crlCode(long serial, String... cdp) throws Exception {
		TestPki.Cert c = new TestPki.Cert("C=IT,CN=Firmatario " + serial).serial(serial).ku(KeyUsage.nonRepudiation)
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate());
		for (String u : cdp) {
			c.cdp(u);
		}
		return TestStore.crlCode(c.build(), c.keys.getPrivate());
	}

	/**
	 * Writes the three switches straight into the static parameters; per the tests below, proxy 1
	 * goes through the gateway, cache "1" keeps CRLs on disk and hashing 1 is the path used for
	 * the in-memory cache.
	 */
	static void mode(int proxy, String cache, int hashing) {
		parameters.PAR_USECRLPROXY = proxy;
		parameters.PAR_CRL_CACHE = cache;
		parameters.PAR_CRL_HASHING = hashing;
	}

	@Test
	void goodAndRevokedThroughGatewayHttpAndLdap() throws Exception {
		String http = TestStore.serve("/http.crl", crl.getEncoded());
		String gw = TestStore.serve("/gw.crl", crl.getEncoded());
		String dir = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=CA di prova,o=Test,c=IT?certificateRevocationList;binary";
		mode(1, "0", 0);
		assertEquals(0, crlCode(101, gw));
		assertEquals(111, crlCode(666, gw));
		mode(0, "0", 0);
		assertEquals(0, crlCode(102, http));
		assertEquals(111, crlCode(666, http));
		assertEquals(0, crlCode(103, dir));
		assertEquals(111, crlCode(666, dir));
		// With the proxy switched on, an LDAP distribution point is still resolved and serial 104
		// passes.
		mode(1, "0", 0);
		assertEquals(0, crlCode(104, dir));
	}

	@Test
	void cachedCrlIsNotDownloadedAgain() throws Exception {
		String disk = TestStore.serve("/disk.crl", crl.getEncoded());
		String memory = TestStore.serve("/memory.crl", crl.getEncoded());
		mode(0, "1", 0);
		assertEquals(0, crlCode(201, disk));
		assertEquals(111, crlCode(666, disk));
		// Two verifications but one download: the second check took the CRL from the disk cache.
		assertEquals(1, TestStore.hits.get("/disk.crl").get());
		mode(0, "0", 1);
		assertEquals(0, crlCode(202, memory));
		assertEquals(111, crlCode(666, memory));
		assertEquals(1, TestStore.hits.get("/memory.crl").get());
	}

	@Test
	void secondDistributionPointIsTriedWhenTheFirstFails() throws Exception {
		mode(0, "0", 0);
		String second = TestStore.serve("/second.crl", crl.getEncoded());
		// The first URL points to a path nothing serves, so the lookup must fall through to the
		// second point; exactly one hit there shows it was used once.
		assertEquals(111, crlCode(666, second.replace("second", "missing"), second));
		assertEquals(1, TestStore.hits.get("/second.crl").get());
	}

	@Test
	void badCrlsAreRefused() throws Exception {
		mode(0, "0", 0);
		// A negative validity of -60000 ms makes the CRL already expired, which yields 116.
		String expired = TestStore.serve("/expired.crl",
				TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), -60000L, null).getEncoded());
		assertEquals(116, crlCode(301, expired));
		// Same subject as the CA but a new RSA key, so the CRL signature cannot verify against the
		// CA certificate and the code is 117.
		TestPki.Cert other = new TestPki.Cert("C=IT,O=Test,CN=CA di prova", TestPki.rsa());
		String forged = TestStore.serve("/forged.crl", TestPki.crl(TestStore.caCert, other.keys.getPrivate(), 86400000L, null).getEncoded());
		assertEquals(117, crlCode(302, forged));
		// A critical issuing-distribution-point extension naming a URL other than the one the CRL
		// came from yields 123.
		Extension idp = new Extension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
						"http://127.0.0.1/altra.crl"))), false, false).getEncoded());
		String wrongIdp = TestStore.serve("/idp.crl", TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), 86400000L, idp).getEncoded());
		assertEquals(123, crlCode(303, wrongIdp));
	}

	@Test
	void diskEntryKeepsTheGoodCrlWhenTheIssuerChanges() throws Exception {
		File dir = new File(TestStore.dir, "CertStore/CRL");
		TestPki.Cert other = new TestPki.Cert("C=IT,O=Test,CN=Altra CA").ca();
		byte[] foreign = TestPki.crl(other.build(), other.keys.getPrivate(), 86400000L, null).getEncoded();
		// A disk entry is built from a URL, a cache directory and a file name; refresh returns 0
		// once it has stored a CRL.
		DiskCacheEntry http = new DiskCacheEntry(TestStore.serve("/cambia.crl", crl.getEncoded()), dir.getPath(), "http");
		assertEquals(0, http.refresh());
		TestStore.serve("/cambia.crl", foreign);
		// The same URL now serves a CRL from another issuer: refresh reports 806, and, as the
		// later check on ldap.crl shows for the directory entry, the earlier CRL stays on disk.
		assertEquals(806, http.refresh());
		ldap.add(new Entry("cn=Cambia,o=Test,c=IT", new Attribute("objectClass", "top"), new Attribute("cn", "Cambia"),
				new Attribute("certificateRevocationList;binary", crl.getEncoded())));
		DiskCacheEntry dirEntry = new DiskCacheEntry("ldap://127.0.0.1:" + ldap.getListenPort()
				+ "/cn=Cambia,o=Test,c=IT?certificateRevocationList;binary", dir.getPath(), "ldap");
		assertEquals(0, dirEntry.refresh());
		ldap.modify("cn=Cambia,o=Test,c=IT", new Modification(ModificationType.REPLACE, "certificateRevocationList;binary", foreign));
		assertEquals(806, dirEntry.refresh());
		assertArrayEquals(crl.getEncoded(), Files.readAllBytes(new File(dir, "ldap.crl").toPath()));

		// Built with a different directory, yet after inizializzaVariabiliTransienti the file
		// appears under CertStore/CRL, so that call resets the directory from the configured
		// store.
		DiskCacheEntry restored = new DiskCacheEntry(TestStore.serve("/transienti.crl", crl.getEncoded()), "altrove", "transienti");
		restored.inizializzaVariabiliTransienti();
		assertEquals(0, restored.refresh());
		assertTrue(new File(dir, "transienti.crl").exists());
		// A file that is not a CRL sits in the folder; load must get past it without throwing.
		TestPki.write(new File(dir, "leggimi.txt"), "non una crl");
		new GestioneAccessoCRL().load();
	}

	@Test
	void crlIsFoundWithoutTheIssuerCertificate() throws Exception {
		mode(0, "0", 1);
		TestPki.Cert c = new TestPki.Cert("C=IT,CN=Senza emittente").ku(KeyUsage.nonRepudiation)
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).cdp(TestStore.serve("/padre.crl", crl.getEncoded()));
		X509Certificate cert = c.build();
		X509CRL[] found = new X509CRL[1];
		CertsStore cs = CertStorePool.getCertStore("TEST");
		// The issuer certificate is null, so the CRL has to be reached through the store cs;
		// clearing found and calling again checks that the second lookup hands back the same CRL
		// object.
		assertEquals(0, GestioneAccessoCRL.getCRL(cert, null, found, cs, new String[1], false));
		found[0] = null;
		assertEquals(0, GestioneAccessoCRL.getCRL(cert, null, found, cs, new String[1], false));
		assertEquals(crl, found[0]);
	}

	@Test
	void memoryCacheIsListedWhileInUse() throws Exception {
		// Capacity 20, filled exactly, so no entry should be evicted.
		LRUCrlCache<String, X509CRL> cache = new LRUCrlCache<>(20);
		for (int i = 0; i < 20; i++) {
			cache.set("crl" + i, crl);
		}
		// A reader thread keeps looking entries up while the main thread lists them; every listing
		// must still see all 20.
		Thread user = new Thread(() -> {
			for (int i = 0; i < 2000; i++) {
				cache.find("crl" + i % 20);
			}
		});
		user.start();
		for (int i = 0; i < 50; i++) {
			assertEquals(20, cache.read().length);
		}
		user.join();
	}

	@Test
	void printsTheCrlsOfAFolder() throws Exception {
		File dir = new File(TestStore.dir, "crls");
		dir.mkdirs();
		TestPki.write(new File(dir, "a.crl"), crl.getEncoded());
		// printInfo with a null first argument and a folder; the captured standard output must
		// name the issuer DN and show VALID.
		String out = TestPki.stdout(() -> CRL.printInfo(null, dir.getPath()));
		assertTrue(out.contains("CRL C=IT,O=Test,CN=CA di prova"), out);
		assertTrue(out.contains("VALID"));
	}
}
