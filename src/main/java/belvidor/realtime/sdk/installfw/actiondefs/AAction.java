package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.File;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

/**
 * Base of every install action: the caller sets it up, calls {@link #init()} and then {@link #execute(IProgressMonitor)}.
 */
//------------------------------------------------------------------------------------------------
public abstract class AAction extends AComponent
//==============================================
{
	/**
	 * Checks that the action is properly configured.
	 * @throws InstallException
	 * 	if it is not
	 */
	//------------------------------------------------------------------------------------------------
	public abstract void init() throws InstallException;

	/**
	 * Performs the action.
	 * @param monitor
	 * 	the monitor used to follow the progress of the action
	 * @throws InstallException
	 * 	if the action fails
	 */
	//------------------------------------------------------------------------------------------------
	public abstract void execute(IProgressMonitor monitor) throws InstallException;

	/**
	 * Gets the file of a normalized path.
	 * @param name
	 * 	the path
	 * @return the file
	 */
	//------------------------------------------------------------------------------------------------
	protected File normalizeFile(String name)
	//==============================================
	{
		return FileHelper.getInstance().normalize(name);
	}
}
