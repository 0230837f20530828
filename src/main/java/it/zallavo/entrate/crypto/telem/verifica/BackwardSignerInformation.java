package it.zallavo.entrate.crypto.telem.verifica;

import java.io.IOException;

import org.bouncycastle.cms.SignerInformation;

/**
 * SignerInformation che restituisce gli attributi firmati con codifica DL
 */
public class BackwardSignerInformation extends SignerInformation {

	public BackwardSignerInformation(SignerInformation baseInfo) {
		super(baseInfo);
	}

	// codifica gli attributi firmati in DL invece che in DER
	@Override
	public byte[] getEncodedSignedAttributes() throws IOException {
		// DL keeps set elements in received order, unlike DER sorting, so digests match the
		// original encoding.
		return signedAttributeSet.getEncoded("DL");
	}

}
