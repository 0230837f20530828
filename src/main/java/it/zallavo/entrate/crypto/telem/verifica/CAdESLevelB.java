/*
 * Checks whether an OID string equals the OID of any SignatureAlgorithm or DigestAlgorithm
 * constant, scanning the constants in order and skipping those whose OID is null; no match,
 * including a null argument, gives false.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class CAdESLevelB {
	
	public CAdESLevelB() {}

	public static boolean isGoodSignatureAlgorithm(String oid) {
		boolean is_good = false;
		
		for (SignatureAlgorithm sigAlgo: SignatureAlgorithm.values()) {
			if (sigAlgo.getOid() != null) {
				if (sigAlgo.getOid().equals(oid)) {
					is_good = true;
					break;
				}
			}
		}
		
		return is_good;

	}

	public static boolean isGoodDigestAlgorithm(String oid) {
		boolean is_good = false;
		
		for (DigestAlgorithm digAlgo: DigestAlgorithm.values()) {
			if (digAlgo.getOid() != null) {
				if (digAlgo.getOid().equals(oid)) {
					is_good = true;
					break;
				}
			}
		}
		
		return is_good; 
	}


}
