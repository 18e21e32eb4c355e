package belvidor.realtime.sdk.env;

import java.io.File;
import java.nio.file.Paths;

/**
 * Paths in the form of the platform's shell.
 */
//------------------------------------------------------------------------------------------------
public class Shell
//==============================================
{
	/**
	 * Normalizes a path: drops "." parts, repeated separators and "dir/.." pairs.
	 * A relative path stays relative. Example: "lib/x/../a.jar" gives "lib/a.jar".
	 * @param path
	 * 	the path
	 * @return the normalized path
	 */
	//------------------------------------------------------------------------------------------------
	public static String normalizePath(String path)
	//==============================================
	{
		return Paths.get(path).normalize().toString();
	}

	/**
	 * Joins the parts of a path with the platform's separator.
	 * @param parts
	 * 	the parts
	 * @return the joined path
	 */
	//------------------------------------------------------------------------------------------------
	public static String joinPaths(String[] parts)
	//==============================================
	{
		return String.join(File.separator, parts);
	}
}
