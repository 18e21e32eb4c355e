/*
 * Drives UpdateClasspathFile through init() and execute(null) on a temporary classpath file,
 * checking the written classpath, the undo lines in the backup file and how a restore file applies
 * them. Each test starts from a two-line classpath and a project with lib.dir set; the update
 * helper builds the action and its Classpath entries on that shared project.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

//------------------------------------------------------------------------------------------------
public class UpdateClasspathFileTest
//==============================================
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new test instance for each test method, so a property set in one test, such
	 * as drop, does not reach the others.
	 */
	private Project project = new Project();
	private File    classpath_file;
	private File    backup_file;

	//------------------------------------------------------------------------------------------------
	@Before
	public void setUp() throws IOException
	//==============================================
	{
		project.setProperty("lib.dir", "/opt/lib");
		classpath_file = new File(folder.getRoot(), "cp.txt");
		backup_file    = new File(folder.getRoot(), "cp.bak");
		// The doubled separator in the second line lets tests tell normalized matching, where
		// lib/b.jar matches it, from matching as written.
		write(classpath_file, "lib/a.jar", "lib//b.jar");
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void updateWritesPathsAndRestoreLines() throws IOException
	//==============================================
	{
		run(update(backup_file, null, "${lib.dir}/c.jar", "-lib/a.jar"));

		// Expected: lib//b.jar is written as lib/b.jar, lib/a.jar is gone, and ${lib.dir}/c.jar
		// expands to /opt/lib/c.jar and goes at the end.
		assertEquals(Arrays.asList("lib/b.jar", "/opt/lib/c.jar"), read(classpath_file));
		// Each backup line undoes one change: the removed path is to be added back and the added
		// path removed again.
		assertEquals(Arrays.asList("ADD:lib/a.jar", "REMOVE:/opt/lib/c.jar"), read(backup_file));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void restoreAppliesRestoreLines() throws IOException
	//==============================================
	{
		write(classpath_file, "lib/b.jar", "/opt/lib/c.jar");
		write(backup_file, "ADD:lib/a.jar", "REMOVE:/opt/lib/c.jar");

		run(update(null, backup_file));

		// The ADD line is expected to append lib/a.jar at the end, not to put it back in its
		// former first place.
		assertEquals(Arrays.asList("lib/b.jar", "lib/a.jar"), read(classpath_file));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void initRefusesIncompleteSetUp()
	//==============================================
	{
		UpdateClasspathFile no_file = update(backup_file, null, "lib/c.jar");
		no_file.setFile(null);
		assertThrows(AttributeNotSetException.class, no_file::init);

		// The three set-ups expected to fail are: neither backup nor restore file, both of them,
		// and a backup file with no Classpath entries; each carries severity 1, like the
		// AttributeNotSetException above.
		for (UpdateClasspathFile action : new UpdateClasspathFile[] {
				update(null, null, "lib/c.jar"),
				update(backup_file, backup_file, "lib/c.jar"),
				update(backup_file, null)})
		{
			InstallException e = assertThrows(InstallException.class, action::init);
			assertEquals(1, e.getStatus().getSeverity());
		}
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void configuredPathsAndRemoveFlagsExpandKnownProperties() throws IOException
	//==============================================
	{
		project.setProperty("drop", "true");

		// The remove value ${drop} expands to true, so lib/b.jar is removed, while ${unknown} has
		// no property and stays literal in the written path.
		run(update(backup_file, null, "${unknown}/d.jar", "lib/b.jar=${drop}"));

		assertEquals(Arrays.asList("lib/a.jar", "${unknown}/d.jar"), read(classpath_file));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void pathsMatchAsWrittenWithoutNormalization() throws IOException
	//==============================================
	{
		UpdateClasspathFile action = update(backup_file, null, "-lib/b.jar");
		action.setNormalizePaths(false);
		run(action);

		// With normalization off, lib/b.jar no longer matches lib//b.jar, so the file is expected
		// to stay unchanged.
		assertEquals(Arrays.asList("lib/a.jar", "lib//b.jar"), read(classpath_file));
	}

	//------------------------------------------------------------------------------------------------
	@Test
	public void removingEveryPathEmptiesTheClasspath() throws IOException
	//==============================================
	{
		run(update(backup_file, null, "-lib/a.jar", "-lib/b.jar"));

		// Once no path is left, the classpath file is expected to be deleted rather than left
		// empty.
		assertFalse(classpath_file.exists());
		assertEquals(Arrays.asList("ADD:lib/a.jar", "ADD:lib/b.jar"), read(backup_file));
	}

	/**
	 * Sets up the action as an installer does; a path "-p" is removed, a path "p=v" has remove "v".
	 */
	//------------------------------------------------------------------------------------------------
	private UpdateClasspathFile update(File backup, File restore, String... paths)
	//==============================================
	{
		UpdateClasspathFile action = new UpdateClasspathFile();
		action.setProject(project);
		action.setFile(classpath_file.getPath());
		action.setBackupFile(backup == null ? null : backup.getPath());
		action.setRestoreFile(restore == null ? null : restore.getPath());
		for (String path : paths)
		{
			// Example: "-lib/a.jar" becomes "lib/a.jar=true" and splits into path and remove;
			// "lib/c.jar" has no "=" and gives one part, hence the "false" default below.
			String[] path_and_remove = path.replaceFirst("^-(.*)", "$1=true").split("=");
			UpdateClasspathFile.Classpath classpath = new UpdateClasspathFile.Classpath();
			// Each entry needs the project as well, so ${...} in its path and in its remove value
			// can expand.
			classpath.setProject(project);
			classpath.setPath(path_and_remove[0]);
			classpath.setRemove(path_and_remove.length > 1 ? path_and_remove[1] : "false");
			action.addClasspath(classpath);
		}
		return action;
	}

	//------------------------------------------------------------------------------------------------
	private static void run(UpdateClasspathFile action)
	//==============================================
	{
		action.init();
		action.execute(null);
	}

	//------------------------------------------------------------------------------------------------
	private static void write(File file, String... lines) throws IOException
	//==============================================
	{
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	//------------------------------------------------------------------------------------------------
	private static List<String> read(File file) throws IOException
	//==============================================
	{
		return Files.readAllLines(file.toPath());
	}
}
