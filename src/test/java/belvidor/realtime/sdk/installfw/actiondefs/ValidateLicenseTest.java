/*
 * Checks how ValidateLicense refuses: init() without a license file, and execute(null) when the
 * key store at its default location is absent or the signature does not verify. The refused helper
 * runs both calls and expects execute to fail with severity 0, unlike the severity 1 that set-up
 * errors carry.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

//------------------------------------------------------------------------------------------------
public class ValidateLicenseTest
//==============================================
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Project         project = new Project();
	/**
	 * setUp hands this action the project, so properties set by a test reach it.
	 */
	private ValidateLicense action  = new ValidateLicense();
	private File            license_file;

	//------------------------------------------------------------------------------------------------
	@Before
	public void setUp() throws IOException
	//==============================================
	{
		action.setProject(project);
		license_file = new File(folder.getRoot(), "lic.txt");
		// Every field is present and the expiry is far off, so a refusal can only come from the
		// key store or the signature; the signature is 512 characters of filler.
		Files.write(license_file.toPath(), Arrays.asList("expiry=2999-12-31", "pci_dss=true", "signature=" + "QUJD".repeat(128)));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void initRefusesMissingLicenseFile()
	//==============================================
	{
		assertThrows(AttributeNotSetException.class, action::init);
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void defaultKeyStoreIsUnderBelvidorDir()
	//==============================================
	{
		// No public key is set, so the refusal message is expected to name a key store path built
		// from belvidor.dir, which holds no such file.
		project.setProperty("belvidor.dir", folder.getRoot().getPath());
		action.setLicenseFile(license_file.getPath());

		InstallException e = refused();
		assertTrue(e.getMessage(), e.getMessage().contains(
				new File(folder.getRoot(), "realtime/license/belvidor_license_public.ks").getPath()));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void signatureThatDoesNotVerifyIsRefused()
	//==============================================
	{
		action.setLicenseFile(license_file.getPath());
		// The JDK's certificate store gives the action a key store to load; the filler signature
		// is expected not to verify with it.
		action.setPublicKey(System.getProperty("java.home") + "/lib/security/cacerts");

		refused();
		// A refused license must leave the PCI DSS property unset.
		assertNull(project.getProperty("rtfw.license.enforces.pci_dss"));
	}

	//------------------------------------------------------------------------------------------------
	private InstallException refused()
	//==============================================
	{
		action.init();
		InstallException e = assertThrows(InstallException.class, () -> action.execute(null));
		assertEquals(0, e.getStatus().getSeverity());
		return e;
	}
}
