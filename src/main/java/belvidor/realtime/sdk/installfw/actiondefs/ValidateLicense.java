package belvidor.realtime.sdk.installfw.actiondefs;

import belvidor.realtime.sdk.env.Shell;
import belvidor.realtime.sdk.env.XLicenseExpiryPending;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.helpers.LicenseHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * This action validates Belvidor license passed on. It checks the license expiry and its signature using digital certificates 
 * and the public key specified by the action. 
 * <br>If the license is invalid an exception is thrown.
 *
 */
public class ValidateLicense extends AAction 
//===========================================
{
	private String license_file = null;
	private String public_key = null;
	
	private static final String			PROPERTY_LICENSE_ENFORCES_PCI_DSS = "rtfw.license.enforces.pci_dss";

	/**
	 * Validates the Belvidor license passed on.
	 * 
	 * @param monitor
	 * 			the monitor used to log the progress of the action
	 * @throws InstallException 
	 * 				if the license is invalid
	 */
	//------------------------------------------------------------------------------------------------
	@Override
	public void execute(IProgressMonitor monitor) 
	//==============================================
	{
		LicenseHelper license_helper = LicenseHelper.getInstance();
		try 
		{
			
			String license_file = getLicenseFile();
			String public_key = getPublicKey();
			// Both paths passed here already have properties substituted and are absolute.
			boolean enforcing_license = license_helper.doesLicenseEnforcePCICompliance(license_file, public_key);
			// The property is set before the validity check, so it is present even when
			// isLicenseValid then throws.
			getProject().setProperty(PROPERTY_LICENSE_ENFORCES_PCI_DSS, Boolean.toString(enforcing_license));
			license_helper.isLicenseValid(license_file, public_key);
		} 
		catch(XLicenseExpiryPending e) 
		//==============================================
		{
			// A pending expiry gets its own status level, 2, while every other exception is
			// reported with 0.
			Status status = new Status(this, null, e.getMessage(), 2, e);
			throw new InstallException(status);
		}
		
		catch (Exception e) 
		//=================
		{
			Status status = new Status(this, null, e.getMessage(), 0, e);
			throw new InstallException(status);
		}
	}

	/**
	 * Checks whether the action is properly configured. More specifically, it checks that
	 * a value is assigned for the license attribute, and assigns the default public key if none is set.
	 * 
	 * @throws AttributeNotSetException
	 * 				if value is not defined for license file
	 */
	//------------------------------------------------------------------------------------------------
	@Override
	public void init() throws InstallException 
	//==============================================
	{
		if (license_file == null)
			throw new AttributeNotSetException(this, "property");
		// The default keeps the "${belvidor.dir}" placeholder. It is expanded only when
		// getPublicKey calls replaceProperties.
		if (public_key == null) // set the default value here if not provided
			public_key = Shell.joinPaths(new String[]{"${belvidor.dir}", "realtime", "license", "belvidor_license_public.ks"});
	}
	
	/**
	 * Sets the public key for the action.
	 * 
	 * @param public_key
	 * 				the public key
	 */
	//------------------------------------------------------------------------------------------------
	public void setPublicKey(String public_key) 
	//==============================================
	{
		this.public_key = public_key;
	}

	/**
	 * Sets the Belvidor license file for the action.
	 * 
	 * @param license_file
	 * 				the path to Belvidor license file
	 */
	//------------------------------------------------------------------------------------------------
	public void setLicenseFile(String license_file) 
	//==============================================
	{
		this.license_file = license_file;
	}

	/**
	 * Gets the license file for the action.
	 * 
	 * @return 
	 * 			license file
	 */
	//------------------------------------------------------------------------------------------------
	public String getLicenseFile() 
	//==============================================
	{
		if (license_file == null)
			return null;
		String lic_file = replaceProperties(license_file);
		// The name is resolved through normalizeFile and then made absolute, so the license helper
		// always receives a full path.
		return normalizeFile(lic_file).getAbsolutePath();
	}

	
	/**
	 * Gets the public key for the action.
	 * 
	 * @return
	 * 			public key
	 */
	//------------------------------------------------------------------------------------------------
	public String getPublicKey() 
	//==============================================
	{
		if (public_key == null)
			return null;
		String pub_key = replaceProperties(public_key);
		return normalizeFile(pub_key).getAbsolutePath();
	}
}
