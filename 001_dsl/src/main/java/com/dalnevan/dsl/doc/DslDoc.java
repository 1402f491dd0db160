/*
 * DslDoc holds optional documentation settings for an object (extra description, extra tags and an
 * ignore flag) as a serializable bean. Loading the class also runs a static licence check. That
 * check compares the SHA-256 hash of LC1 with LC2 decrypted under an embedded RSA public key. It
 * then reads pipe-separated LC1 fields for version, module list and expiry, and throws
 * LicenceException on any mismatch, which makes class initialisation fail.
 */
package com.dalnevan.dsl.doc;

import java.io.Serializable;
import java.util.List;

public class DslDoc implements Serializable {
	private static final long serialVersionUID = 1L;
	private String extraDescription;
	private List<String> extraTags;
	private boolean ignore;
	
	public String getExtraDescription() {
		return extraDescription;
	}

	public void setExtraDescription(String extraDescription) {
		this.extraDescription = extraDescription;
	}

	public List<String> getExtraTags() {
		return extraTags;
	}

	public void setExtraTags(List<String> extraTags) {
		this.extraTags = extraTags;
	}
	
	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}
	
	// Licence check: signature, version, module and expiry date must all be valid.
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Zero means no expiry; otherwise epoch milliseconds taken from the fifth licence field when
	 * it is not blank.
	 */
	private static long __LICENCE_ENDS = 0;
	static {	
		try {
			final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
				
			c.init(
					javax.crypto.Cipher.DECRYPT_MODE, 
					java.security.KeyFactory.getInstance("RSA").generatePublic(
							new java.security.spec.X509EncodedKeySpec(com.dalnevan.util.Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))
					));
			// LC2 is accepted only if its decrypted bytes exactly equal the SHA-256 hash of LC1's
			// UTF-8 bytes.
			if(!java.util.Arrays.equals(c.doFinal(com.dalnevan.util.LicenceHelper.LC2), java.security.MessageDigest.getInstance("SHA-256").digest(com.dalnevan.util.LicenceHelper.LC1.getBytes(java.nio.charset.Charset.forName("UTF-8"))))) {
				throw new com.dalnevan.util.LicenceException(new com.dalnevan.util.MessageInfo(com.dalnevan.util.Messages.MRE_LICENCE_INVALID));
			}
			// Fields used: index 1 is the version, 2 the module list, 4 the expiry; a shorter
			// split fails with an index exception, reported below as invalid.
			final String[] licence = com.dalnevan.util.LicenceHelper.LC1.split("\\|");
			if(!licence[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licence[4]);
			}
			if(!__LICENCE_VERSION.equals(licence[1])) {
				throw new com.dalnevan.util.LicenceException(new com.dalnevan.util.MessageInfo(com.dalnevan.util.Messages.MRE_LICENCE_VERSION, licence[1]));
			}
			// Matches whenever "DSL" occurs anywhere in the module field.
			if(!licence[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
				throw new com.dalnevan.util.LicenceException(new com.dalnevan.util.MessageInfo(com.dalnevan.util.Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			com.dalnevan.util.LicenceHelper.printLicence(licence);
		} catch(com.dalnevan.util.LicenceException e) {
			// Rethrown as-is so version, module and expiry messages are not replaced by the
			// generic invalid message.
			throw e;
		} catch(Exception e) {
			throw new com.dalnevan.util.LicenceException(new com.dalnevan.util.MessageInfo(com.dalnevan.util.Messages.MRE_LICENCE_INVALID), e);
		}
	}
	private static void checkLicence() {
		// For example, ends 1000 and now 2000 is expired, while ends 0 never expires.
		if(__LICENCE_ENDS>0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new com.dalnevan.util.LicenceException(new com.dalnevan.util.MessageInfo(com.dalnevan.util.Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
