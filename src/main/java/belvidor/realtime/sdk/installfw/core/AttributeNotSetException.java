package belvidor.realtime.sdk.installfw.core;

/**
 * Thrown when a component lacks an attribute that it needs.
 */
//------------------------------------------------------------------------------------------------
public class AttributeNotSetException extends InstallException
//==============================================
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 * @param source
	 * 	the component that lacks the attribute
	 * @param attribute
	 * 	the name of the attribute
	 */
	//------------------------------------------------------------------------------------------------
	public AttributeNotSetException(AComponent source, String attribute)
	//==============================================
	{
		super(source, "Attribute \"" + attribute + "\" is not set.", 1);
	}
}
