package belvidor.realtime.sdk.installfw.core;

/**
 * The outcome of a component's work: a message with its severity and the exception behind it.
 */
//------------------------------------------------------------------------------------------------
public class Status
//==============================================
{
	private final String     message;
	private final int        severity;
	private final Throwable  exception;

	/**
	 * Creates a status.
	 * @param source
	 * 	the component the status is about
	 * @param code
	 * 	a code for the status, or null
	 * @param message
	 * 	the message
	 * @param severity
	 * 	the severity, as the caller gives it
	 * @param exception
	 * 	the exception behind the status, or null
	 */
	//------------------------------------------------------------------------------------------------
	public Status(AComponent source, String code, String message, int severity, Throwable exception)
	//==============================================
	{
		this.message   = message;
		this.severity  = severity;
		this.exception = exception;
	}

	/**
	 * Gets the message.
	 * @return the message
	 */
	//------------------------------------------------------------------------------------------------
	public String getMessage()
	//==============================================
	{
		return message;
	}

	/**
	 * Gets the severity.
	 * @return the severity
	 */
	//------------------------------------------------------------------------------------------------
	public int getSeverity()
	//==============================================
	{
		return severity;
	}

	/**
	 * Gets the exception behind the status.
	 * @return the exception, or null
	 */
	//------------------------------------------------------------------------------------------------
	public Throwable getException()
	//==============================================
	{
		return exception;
	}
}
