/*
 * Exercises the counters on the verification check holders and the algorithm allow-lists, with no
 * network or files involved. Setting a code or flag on VerifyChecks or VerifyChecksMarca changes
 * what checksWithErrors, checksWithWarnings and the per-category counters report, split between
 * certificate format and envelope format. reset returns each check to its unknown default.
 * PilaRisultatiVerifica is checked only for tolerating a null level.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChecksTest {

	@Test
	void signatureChecksCountErrorsAndWarnings() {
		VerifyChecks vc = new VerifyChecks();
		assertEquals(0, vc.checksWithErrors());
		assertEquals(0, vc.erroriFormatoCertificato() + vc.erroriFormatoBusta());
		assertEquals(0, vc.warningsFormatoCertificato());
		// A code of 0 on the integrity check adds no warning, as the next assertion shows.
		vc.setSignatureIntegrityCodeCheck(0);
		assertEquals(0, vc.checksWithWarnings());

		vc.setSignerTrustCheck(1);
		vc.setKeyUsageCheck(1);
		vc.setSigningCertCheck(1);
		// Three flags set to 1 give three errors, but the two category counters asserted next add
		// up to only two, so at least one of these checks counts toward neither category.
		assertEquals(3, vc.checksWithErrors());
		assertEquals(1, vc.erroriFormatoCertificato());
		assertEquals(1, vc.erroriFormatoBusta());

		// These three codes give two envelope warnings and one certificate warning; these
		// assertions alone do not fix which code lands in which category.
		vc.setIsCadesCodeCheck(902);
		vc.setSigningTimeCodeCheck(315);
		vc.setExtendedKeyUsageCodeCheck(172);
		assertEquals(2, vc.warningsFormatoBusta());
		assertEquals(1, vc.warningsFormatoCertificato());
		// Code 403 on the integrity check counts as both an envelope warning and an envelope
		// error: both counters rise by one.
		vc.setSignatureIntegrityCodeCheck(403);
		assertEquals(3, vc.warningsFormatoBusta());
		assertEquals(2, vc.erroriFormatoBusta());

		// reset restores the unknown constants from parameters rather than 0, and empties the
		// free-text message.
		vc.reset();
		assertEquals(0, vc.checksWithErrors());
		assertEquals(parameters.UNKNOWN_SIGNATURE_INTEGRITY, vc.getSignatureIntegrityCodeCheck());
		assertEquals(parameters.UNKNOWN_SIGNATURE_FORMAT, vc.getIsCadesCodeCheck());
		assertEquals(parameters.UNKNOWN_EXTENDED_KEYUSAGE, vc.getExtendedKeyUsageCodeCheck());
		assertEquals("", vc.getOtherFormatMessageCheck());
	}

	@Test
	void timeStampChecksCountTheirOwnRules() {
		VerifyChecksMarca vc = new VerifyChecksMarca();
		assertEquals(0, vc.checksWithErrors() + vc.checksWithWarnings());
		vc.setDocumentCorrespondenceCheck(1);
		vc.setCertificatePolicyCheck(1);
		assertEquals(2, vc.checksWithErrors());
		assertEquals(1, vc.erroriFormatoCertificato());
		assertEquals(1, vc.erroriFormatoBusta());
		// Code 902 gave a warning on VerifyChecks but gives none here, so the time-stamp holder
		// keeps its own rules; 903 plus 326 then raise the warning count to 2.
		vc.setIsCadesCodeCheck(902);
		assertEquals(0, vc.checksWithWarnings());
		vc.setIsCadesCodeCheck(903);
		vc.setDigestAlgorithmOidCodeCheck(326);
		assertEquals(2, vc.checksWithWarnings());
		vc.reset();
		assertEquals(0, vc.checksWithErrors());
		assertEquals(parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE, vc.getDocumentCorrespondenceCodeCheck());
	}

	@Test
	void stackCountsSkipEmptyLevels() {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// A null level must be skipped by both counters instead of making them fail.
		pila.pushRisultati(null);
		assertEquals(0, pila.firmeInErrore());
		assertEquals(0, pila.firmeConWarnings());
	}

	@Test
	void cadesAcceptsOnlyStrongAlgorithms() {
		// Each method gets one accepted and one refused OID; only the SHA-256 name is confirmed by
		// the last line, and a null signature algorithm is refused rather than throwing.
		assertTrue(CAdESLevelB.isGoodDigestAlgorithm("2.16.840.1.101.3.4.2.1"));
		assertFalse(CAdESLevelB.isGoodDigestAlgorithm("1.3.14.3.2.26"));
		assertTrue(CAdESLevelB.isGoodSignatureAlgorithm("1.2.840.113549.1.1.11"));
		assertFalse(CAdESLevelB.isGoodSignatureAlgorithm("1.2.840.113549.1.1.5"));
		assertFalse(CAdESLevelB.isGoodSignatureAlgorithm(null));
		assertEquals("SHA-256", new CMSSignedHelperNew().getDigestAlgName("2.16.840.1.101.3.4.2.1"));
	}
}
