package belvidor.realtime.sdk.installfw.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;

import belvidor.realtime.sdk.env.XLicenseExpiryPending;

/**
 * Checks Belvidor licenses.
 * <br>A license file is a properties file with <code>expiry=YYYY-MM-DD</code> (the last valid day),
 * <code>pci_dss=true|false</code> and <code>signature</code>: the Base64 of a SHA256withRSA signature over
 * the UTF-8 bytes of the other entries, written as <code>key=value\n</code> in key order.
 * <br>The signature is checked with the public key of the first certificate in a JKS key store.
 */
//------------------------------------------------------------------------------------------------
public class LicenseHelper
//==============================================
{
	private static final LicenseHelper instance = new LicenseHelper();

	private static final String FIELD_EXPIRY    = "expiry";
	private static final String FIELD_PCI_DSS   = "pci_dss";
	private static final String FIELD_SIGNATURE = "signature";

	/**
	 * A license that expires within this many days is reported with {@link XLicenseExpiryPending}.
	 */
	private static final int EXPIRY_PENDING_DAYS = 30;

	/**
	 * Gets the helper.
	 * @return the helper
	 */
	//------------------------------------------------------------------------------------------------
	public static LicenseHelper getInstance()
	//==============================================
	{
		return instance;
	}

	/**
	 * Tells whether a signed license enforces PCI DSS compliance. The expiry is not checked.
	 * @param license_file
	 * 	the license file
	 * @param public_key
	 * 	the key store holding the public key
	 * @return the license's pci_dss flag
	 * @throws IOException
	 * 	if the license or key store can't be read, or the license lacks a field
	 * @throws GeneralSecurityException
	 * 	if the signature does not verify
	 */
	//------------------------------------------------------------------------------------------------
	public boolean doesLicenseEnforcePCICompliance(String license_file, String public_key) throws IOException, GeneralSecurityException
	//==============================================
	{
		return Boolean.parseBoolean(loadLicense(license_file, public_key).getProperty(FIELD_PCI_DSS));
	}

	/**
	 * Checks a license's signature and expiry.
	 * @param license_file
	 * 	the license file
	 * @param public_key
	 * 	the key store holding the public key
	 * @return true for a valid license
	 * @throws IOException
	 * 	if the license or key store can't be read, or the license lacks a field
	 * @throws GeneralSecurityException
	 * 	if the signature does not verify, or the license has expired
	 * @throws XLicenseExpiryPending
	 * 	if the license expires within 30 days
	 */
	//------------------------------------------------------------------------------------------------
	public boolean isLicenseValid(String license_file, String public_key) throws IOException, GeneralSecurityException, XLicenseExpiryPending
	//==============================================
	{
		LocalDate expiry = LocalDate.parse(loadLicense(license_file, public_key).getProperty(FIELD_EXPIRY));
		LocalDate today  = LocalDate.now();
		if (today.isAfter(expiry))
			throw new GeneralSecurityException("License expired on " + expiry + ".");
		if (today.plusDays(EXPIRY_PENDING_DAYS).isAfter(expiry))
			throw new XLicenseExpiryPending("License expires on " + expiry + ".");
		return true;
	}

	/**
	 * Loads a license and checks its signature.
	 * @return the license entries
	 */
	//------------------------------------------------------------------------------------------------
	private Properties loadLicense(String license_file, String public_key) throws IOException, GeneralSecurityException
	//==============================================
	{
		Properties license = new Properties();
		try (InputStream in = new FileInputStream(license_file))
		{
			license.load(in);
		}
		for (String field : new String[] {FIELD_EXPIRY, FIELD_PCI_DSS, FIELD_SIGNATURE})
		{
			if (license.getProperty(field) == null)
				throw new IOException("License file \"" + license_file + "\" has no \"" + field + "\".");
		}

		KeyStore key_store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(public_key))
		{
			key_store.load(in, null);
		}
		Certificate certificate = null;
		for (String alias : Collections.list(key_store.aliases()))
		{
			certificate = key_store.getCertificate(alias);
			if (certificate != null)
				break;
		}
		if (certificate == null)
			throw new GeneralSecurityException("Key store \"" + public_key + "\" holds no certificate.");

		StringBuilder signed = new StringBuilder();
		for (String field : new TreeSet<>(license.stringPropertyNames()))
		{
			if (!field.equals(FIELD_SIGNATURE))
				signed.append(field).append('=').append(license.getProperty(field)).append('\n');
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(certificate.getPublicKey());
		signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
		if (!signature.verify(Base64.getDecoder().decode(license.getProperty(FIELD_SIGNATURE).trim())))
			throw new GeneralSecurityException("License file \"" + license_file + "\" has an invalid signature.");
		return license;
	}
}
