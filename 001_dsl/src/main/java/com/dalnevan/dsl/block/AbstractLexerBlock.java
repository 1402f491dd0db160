/*
 * Holds a lexer block's shared configuration (the mandatory flag, unicity and optional minimum and
 * maximum occurrence counts), with equals and hashCode based on those four fields. A static
 * initializer runs once when the class loads and checks a licence. It decrypts LC2 with an
 * embedded RSA public key and compares the result to the SHA-256 digest of the LC1 text. It then
 * reads the version, module list and expiry from LC1's pipe-separated fields. Any failure is
 * raised as a LicenceException, so the class cannot finish loading.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.grammar.LexerUnicity;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.MessageDigest;
import java.util.Arrays;

public abstract class AbstractLexerBlock implements LexerBlock {
	private static final long	serialVersionUID	= -8879625728058339923L;

	// configuration properties

	private boolean				mandatory;
	private LexerUnicity		unicity;
	private Integer				minOccurs;
	private Integer				maxOccurs;

	@Override
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	@Override
	public LexerUnicity getUnicity() {
		return unicity;
	}

	public void setUnicity(LexerUnicity unicity) {
		this.unicity = unicity;
	}

	public Integer getMinOccurs() {
		return minOccurs;
	}

	public void setMinOccurs(Integer minOccurs) {
		this.minOccurs = minOccurs;
	}

	public Integer getMaxOccurs() {
		return maxOccurs;
	}

	public void setMaxOccurs(Integer maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	@Override
	public int hashCode() {
		// Adds up the per-field hashes of the same four fields that equals compares, so equal
		// blocks always hash alike.
		return MBeanUtils.computeHashCode(mandatory) + MBeanUtils.computeHashCode(unicity) +
				MBeanUtils.computeHashCode(minOccurs) + MBeanUtils.computeHashCode(maxOccurs);
	}

	@Override
	public boolean equals(Object o) {
		// Because getClass must match exactly, a subclass instance never equals a parent instance,
		// and fields declared in subclasses are ignored here.
		return o == this || o != null && getClass() == o.getClass() && MBeanUtils.eq(mandatory, ((AbstractLexerBlock) o).mandatory) && MBeanUtils.eq(unicity, ((AbstractLexerBlock) o).unicity) &&
				MBeanUtils.eq(minOccurs, ((AbstractLexerBlock) o).minOccurs) && MBeanUtils.eq(maxOccurs, ((AbstractLexerBlock) o).maxOccurs);
	}

	// ----------------------------------------------------------------------------------------------------
	// licence
	// --------------------------------------------------------------------------------------------------
	private static final String moduleName = "DSL";
	private static final String licenceVersion = "2";
	/**
	 * Compared with System.currentTimeMillis, so it holds epoch milliseconds. It stays 0 when
	 * field 4 is blank, which turns off the expiry check.
	 */
	private static long licenceEnds = 0L; // 0 if no expiration
	static {
		try {
			// check licence integrity
			java.security.spec.X509EncodedKeySpec publicKeySpec = new java.security.spec.X509EncodedKeySpec(Base64
					.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()));
			java.security.PublicKey pKey = java.security.KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, pKey);
			byte[] l2Decrypt = cipher.doFinal(LicenceHelper.LC2);
			MessageDigest md = MessageDigest.getInstance("SHA-256"); // 256 => 32bytes
			byte[] l2Clear = md.digest(LicenceHelper.LC1.getBytes(java.nio.charset.Charset.forName("UTF-8")));
			// The decrypted bytes must match the digest byte for byte, so any change to LC1 or LC2
			// fails here.
			if ( !Arrays.equals(l2Decrypt, l2Clear)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Field 1 holds the version, field 2 the module list and field 4 the expiry. With
			// fewer than five fields, indexing throws, and the catch below reports an invalid
			// licence.
			String[] split = LicenceHelper.LC1.split("\\|"); // escape | as pipe is a regex operator
			// check expiration
			if ( !split[4].trim().isEmpty()) {
				licenceEnds = Long.parseLong(split[4]);
			}
			// check version
			if ( !licenceVersion.equals(split[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
			}
			// check if module included
			if ( !split[2].matches(".*\\;?" + moduleName + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
			}
			checkLicence();
			LicenceHelper.printLicence(split);
		} catch (LicenceException e) {
			// Rethrown as is, so the specific version, module or expiry message survives the
			// generic wrapping below.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	private static void checkLicence() {
		if ((licenceEnds > 0L) && (System.currentTimeMillis() > licenceEnds)) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// ---------------------------------------------------------------------------------------------------- 
}
