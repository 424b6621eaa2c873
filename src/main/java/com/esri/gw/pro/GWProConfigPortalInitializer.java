/*
 * Builds the signer and signature verifier used for license data. Key bytes come from a
 * GWLicenseManager, and algorithm names come from fields that default to decoded constants and can
 * be replaced through setters. setLicenseManager must be called before either getter, which
 * otherwise throws. The signer is created once and cached, while the verifier is rebuilt on each
 * call for the given app.
 */
package com.esri.gw.pro;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

public class GWProConfigPortalInitializer {

	/**
	 * These instance initializers read keys, which the static initializer has already filled when
	 * the class was loaded.
	 */
	protected String customerServiceKeyPairAlgorithm = keys[6];
	protected String customerServiceSignatureAlgorithm = keys[5];
	protected String proAppKeyPairAlgorithm = keys[4];
	protected String proAppSignatureAlgorithm = keys[3];
	protected GWLicenseManager licenseManager;

	private GWSignatureVerifier customerServiceSignatureVerifier;
	private GWSigner proAppSigner;

	/**
	 * Does nothing; objects are usable once the license manager is set.
	 */
	public void init() {

	}

	public GWSigner getProAppSigner() {

		// Cached after the first success, so later changes to the license manager or algorithm
		// fields do not affect the returned signer.
		if (this.proAppSigner != null) {
			return this.proAppSigner;
		}

		if (this.licenseManager == null) {
			throw new RuntimeException(keys[8]);
		}

		try {

			byte[] privatekey = this.licenseManager.getPrivateKeyForSigningLicenses();

			if (privatekey == null) {
				throw new RuntimeException(keys[7]);
			}

			this.proAppSigner = new GWSigner(this.proAppKeyPairAlgorithm, this.proAppSignatureAlgorithm, privatekey);
		} catch (Exception e) {
			// Any failure, including the missing-key exception thrown just above, is rethrown with
			// the keys[9] message prefix and the original cause.
			throw new RuntimeException(keys[9] + e.getLocalizedMessage(), e);
		}

		return this.proAppSigner;
	}

	public GWSignatureVerifier getCustomerServiceSignatureVerifier(String appId) {

		{
			if (this.licenseManager == null) {
				throw new RuntimeException(keys[2]);
			}

			try {

				byte[] publickey = this.licenseManager.getPublicKeyForEntitlementsSignatureVerification(appId);
				if (publickey == null) {
					throw new RuntimeException(keys[1]);
				}

				// Overwrites the shared field on each call, so the field reflects only the latest
				// appId.
				this.customerServiceSignatureVerifier = new GWSignatureVerifier(this.customerServiceKeyPairAlgorithm,
						this.customerServiceSignatureAlgorithm, publickey);
			} catch (Exception e) {
				throw new RuntimeException(keys[0] + e.getLocalizedMessage(), e);
			}

		}

		return this.customerServiceSignatureVerifier;
	}

	public String getCustomerServiceKeyPairAlgorithm() {
		return customerServiceKeyPairAlgorithm;
	}

	public void setCustomerServiceKeyPairAlgorithm(String customerServiceKeyPairAlgorithm) {
		this.customerServiceKeyPairAlgorithm = customerServiceKeyPairAlgorithm;
	}

	public String getProAppKeyPairAlgorithm() {
		return proAppKeyPairAlgorithm;
	}

	public void setProAppKeyPairAlgorithm(String proAppKeyPairAlgorithm) {
		this.proAppKeyPairAlgorithm = proAppKeyPairAlgorithm;
	}

	public String getProAppSignatureAlgorithm() {
		return proAppSignatureAlgorithm;
	}

	public void setProAppSignatureAlgorithm(String proAppSignatureAlgorithm) {
		this.proAppSignatureAlgorithm = proAppSignatureAlgorithm;
	}

	public GWLicenseManager getLicenseManager() {
		return licenseManager;
	}

	public void setLicenseManager(GWLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	public String getCustomerServiceSignatureAlgorithm() {
		return customerServiceSignatureAlgorithm;
	}

	public void setCustomerServiceSignatureAlgorithm(String customerServiceSignatureAlgorithm) {
		this.customerServiceSignatureAlgorithm = customerServiceSignatureAlgorithm;
	}

	private static final String[] keys = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	// Messages and algorithm names are stored XOR-encoded and decoded once
	// when the class is loaded.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// XORs each char with a mask chosen by position modulo 5, using this class's masks; for
		// example, position 4 uses 28.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 38;
				break;
			case 1:
				mask = 56;
				break;
			case 2:
				mask = 42;
				break;
			case 3:
				mask = 81;
				break;
			default:
				mask = 28;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
