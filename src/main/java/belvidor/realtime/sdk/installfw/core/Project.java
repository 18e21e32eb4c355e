package belvidor.realtime.sdk.installfw.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The install project: holds the properties that components read and set, and logs their messages.
 */
//------------------------------------------------------------------------------------------------
public class Project
//==============================================
{
	private final Map<String, String> properties = new HashMap<>();

	/**
	 * Gets a property of the project.
	 * @param name
	 * 	the property name
	 * @return the value, or null if the property is not set
	 */
	//------------------------------------------------------------------------------------------------
	public String getProperty(String name)
	//==============================================
	{
		return properties.get(name);
	}

	/**
	 * Sets a property of the project.
	 * @param name
	 * 	the property name
	 * @param value
	 * 	the value
	 */
	//------------------------------------------------------------------------------------------------
	public void setProperty(String name, String value)
	//==============================================
	{
		properties.put(name, value);
	}

	/**
	 * Writes a message of a component to standard output, with the component's name.
	 * @param source
	 * 	the component that logs
	 * @param message
	 * 	the message
	 * @param level
	 * 	the message level
	 */
	//------------------------------------------------------------------------------------------------
	public void log(AComponent source, String message, int level)
	//==============================================
	{
		System.out.println("[" + source.getClass().getSimpleName() + "] " + message);
	}
}
