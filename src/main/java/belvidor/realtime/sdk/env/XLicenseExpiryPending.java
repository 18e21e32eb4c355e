package belvidor.realtime.sdk.env;

/**
 * Thrown for a license that is valid but close to its expiry.
 */
//------------------------------------------------------------------------------------------------
public class XLicenseExpiryPending extends Exception
//==============================================
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 * @param message
	 * 	the message
	 */
	//------------------------------------------------------------------------------------------------
	public XLicenseExpiryPending(String message)
	//==============================================
	{
		super(message);
	}
}
