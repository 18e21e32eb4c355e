import java.nio.file.Files;
import java.nio.file.Path;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.actiondefs.UpdateClasspathFile;
import belvidor.realtime.sdk.installfw.actiondefs.ValidateLicense;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Runs one install action the way an installer does: a project holding the JVM's system properties,
 * the action set up and handed the project, then init() and execute().
 * <pre>
 * update FILE BACKUPFILE PATH...   (a PATH starting with "-" is removed)
 * restore FILE RESTOREFILE
 * license LICENSEFILE [PUBLICKEY]
 * </pre>
 */
//------------------------------------------------------------------------------------------------
public class RunAction
//==============================================
{
	//------------------------------------------------------------------------------------------------
	public static void main(String[] args) throws Exception
	//==============================================
	{
		Project project = new Project();
		for (String name : System.getProperties().stringPropertyNames())
			project.setProperty(name, System.getProperty(name));

		AAction action;
		if (args[0].equals("license"))
		{
			ValidateLicense license = new ValidateLicense();
			license.setLicenseFile(args[1]);
			if (args.length > 2)
				license.setPublicKey(args[2]);
			action = license;
		}
		else
		{
			UpdateClasspathFile update = new UpdateClasspathFile();
			update.setFile(args[1]);
			if (args[0].equals("restore"))
				update.setRestoreFile(args[2]);
			else
				update.setBackupFile(args[2]);
			for (int i = 3; i < args.length; i++)
			{
				UpdateClasspathFile.Classpath classpath = new UpdateClasspathFile.Classpath();
				classpath.setProject(project);
				classpath.setPath(args[i].replaceFirst("^-", ""));
				classpath.setRemove(Boolean.toString(args[i].startsWith("-")));
				update.addClasspath(classpath);
			}
			action = update;
		}
		action.setProject(project);

		try
		{
			action.init();
			action.execute(null);
		}
		catch (InstallException e)
		{
			System.out.println("failed (severity " + e.getStatus().getSeverity() + "): " + e.getMessage());
			return;
		}
		if (action instanceof ValidateLicense)
			System.out.println("rtfw.license.enforces.pci_dss=" + project.getProperty("rtfw.license.enforces.pci_dss"));
		else if (Files.exists(Path.of(args[1])))
			System.out.print(Files.readString(Path.of(args[1])));
	}
}
