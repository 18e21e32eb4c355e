package belvidor.realtime.sdk.installfw.helpers;

import java.io.File;

import belvidor.realtime.sdk.env.Shell;

/**
 * Helps with files of an install.
 */
//------------------------------------------------------------------------------------------------
public class FileHelper
//==============================================
{
	private static final FileHelper instance = new FileHelper();

	/**
	 * Gets the helper.
	 * @return the helper
	 */
	//------------------------------------------------------------------------------------------------
	public static FileHelper getInstance()
	//==============================================
	{
		return instance;
	}

	/**
	 * Gets the file of a path in its normalized form, see {@link Shell#normalizePath(String)}.
	 * @param path
	 * 	the path
	 * @return the file
	 */
	//------------------------------------------------------------------------------------------------
	public File normalize(String path)
	//==============================================
	{
		return new File(Shell.normalizePath(path));
	}
}
