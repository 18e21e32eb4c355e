package belvidor.realtime.sdk.installfw.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every component of an install: holds the project it runs in and expands
 * <code>${name}</code> references to the project's properties.
 */
//------------------------------------------------------------------------------------------------
public abstract class AComponent
//==============================================
{
	private static final Pattern PROPERTY_REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	private Project project = null;

	/**
	 * Gets the project this component runs in.
	 * @return the project, or null if none was set
	 */
	//------------------------------------------------------------------------------------------------
	public Project getProject()
	//==============================================
	{
		return project;
	}

	/**
	 * Sets the project this component runs in.
	 * @param project
	 * 	the project
	 */
	//------------------------------------------------------------------------------------------------
	public void setProject(Project project)
	//==============================================
	{
		this.project = project;
	}

	/**
	 * Replaces each <code>${name}</code> in the text with the project's property of that name.
	 * <br>Unknown names, and any text of a component without a project, stay as they are.
	 * @param text
	 * 	the text to expand
	 * @return the expanded text
	 */
	//------------------------------------------------------------------------------------------------
	protected String replaceProperties(String text)
	//==============================================
	{
		if (project == null)
			return text;

		Matcher       matcher  = PROPERTY_REFERENCE.matcher(text);
		StringBuilder expanded = new StringBuilder();
		while (matcher.find())
		{
			String value = project.getProperty(matcher.group(1));
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}
}
