package belvidor.realtime.sdk.installfw.core;

/**
 * Thrown when a component of an install fails; carries the {@link Status} of the failure.
 */
//------------------------------------------------------------------------------------------------
public class InstallException extends RuntimeException
//==============================================
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	/**
	 * Creates the exception.
	 * @param source
	 * 	the component that failed
	 * @param message
	 * 	the message
	 * @param severity
	 * 	the severity
	 */
	//------------------------------------------------------------------------------------------------
	public InstallException(AComponent source, String message, int severity)
	//==============================================
	{
		this(source, message, severity, null);
	}

	/**
	 * Creates the exception with its cause.
	 * @param source
	 * 	the component that failed
	 * @param message
	 * 	the message
	 * @param severity
	 * 	the severity
	 * @param cause
	 * 	the cause
	 */
	//------------------------------------------------------------------------------------------------
	public InstallException(AComponent source, String message, int severity, Throwable cause)
	//==============================================
	{
		this(new Status(source, null, message, severity, cause));
	}

	/**
	 * Creates the exception from a status.
	 * @param status
	 * 	the status of the failure
	 */
	//------------------------------------------------------------------------------------------------
	public InstallException(Status status)
	//==============================================
	{
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	/**
	 * Gets the status of the failure.
	 * @return the status
	 */
	//------------------------------------------------------------------------------------------------
	public Status getStatus()
	//==============================================
	{
		return status;
	}
}
