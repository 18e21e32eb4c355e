package belvidor.realtime.sdk.installfw.progress;

/**
 * The monitor that the caller of an action hands to it, to follow the action's progress.
 */
//------------------------------------------------------------------------------------------------
public interface IProgressMonitor
//==============================================
{
}
