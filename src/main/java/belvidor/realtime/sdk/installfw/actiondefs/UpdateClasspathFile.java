package belvidor.realtime.sdk.installfw.actiondefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import belvidor.realtime.sdk.env.Shell;
import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;

//------------------------------------------------------------------------------------------------
public class UpdateClasspathFile extends AAction 
//==============================================
{
	/**
	 * Suffix of the temporary file built next to the classpath file and then renamed over it.
	 */
	public static final String TEMP_EXTENSION = ".updated";
	protected String classpathfile            = null;
	protected String classpathfile_backup     = null;
	protected String classpathfile_restore    = null;

	private ArrayList<Classpath> updated_paths = new ArrayList<>();

	private static final String RESTORE_ACTION_PREFIX_ADD    = "ADD:";
	private static final String RESTORE_ACTION_PREFIX_REMOVE = "REMOVE:";

	protected boolean normalizePaths = true;

	/**
	 * Validates the action.
	 * @throws InstallException
	 * 	if the classpath file to update is not specified
	 * @throws InstallException
	 * 	if both backup and restore files are not specified
	 * @throws InstallException
	 * 	if both backup and restore files are specified
	 * @throws InstallException
	 * 	if the backup file is specified but no paths are specified
	 */
	//------------------------------------------------------------------------------------------------
	@Override
	public void init() throws InstallException 
	//==============================================
	{
		if (classpathfile == null)
			throw new AttributeNotSetException(this, "file");

		if (classpathfile_backup == null & classpathfile_restore == null)
			throw new InstallException(this, "Either \"backupfile\" or \"restorefile\" attribute must be specified.", 1);

		if (classpathfile_backup != null & classpathfile_restore != null)
			throw new InstallException(this, "Either \"backupfile\" or \"restorefile\" attribute must be specified, not both.", 1);

		// Restore runs need no configured paths; the restore file supplies them.
		if (classpathfile_backup != null & updated_paths.size() == 0)
			throw new InstallException(this, "At least one \"path\" must be specified for an update operation.", 1);
	}

	/**
	 * Performs the update of classpah file.
	 * @param monitor
	 * 	the progress monitor
	 * @throws InstallException 
	 */
	//------------------------------------------------------------------------------------------------
	@Override
	public void execute(IProgressMonitor monitor) throws InstallException 
	//==============================================
	{
		// init allows only one of the two files to be set, so at most one branch runs.
		if (getBackupFile() != null)
			backupClasspathFile();
		else if(getRestoreFile() != null)
			restoreClasspathFile();
	}

	/**
	 * Adds a new classpath to be updated.
	 * <br>By default, classpaths are normalized before comparison.
	 * To disable normalization, call {@link #setNormalizePaths(boolean)}.
	 * @param classpath
	 * 	the paths to be included in the update
	 */
	//------------------------------------------------------------------------------------------------
	public void addClasspath(Classpath classpath)
	//==============================================
	{
		// This replaces any supplier the classpath already had and ties it to this action's flag.
		classpath.setNormalize(() -> normalizePaths);
		this.updated_paths.add(classpath);
	}

	/**
	 * Set value indicating that path values should be normalized.
	 * The value is read each time a path is compared, so it applies to all classpaths of this action.
	 * @param b
	 * 	boolean value
	 */
	//------------------------------------------------------------------------------------------------
	public void setNormalizePaths(boolean b) 
	//==============================================
	{
		normalizePaths = b;
	}

	/**
	 * Gets the classpath file.
	 * @return classpathfile
	 * 	the classpath file
	 */
	//------------------------------------------------------------------------------------------------
	public String getFile() 
	//==============================================
	{
		if (classpathfile == null)
			return null;

		return replaceProperties(classpathfile);
	}

	/**
	 * Sets the classpath file.
	 * @param name
	 * 	the filename to set
	 */
	//------------------------------------------------------------------------------------------------
	public void setFile(String name) 
	//==============================================
	{
		classpathfile = name;
	}

	/**
	 * Gets the backup classpath file.
	 * @return classpath backup file
	 * 	the backup classpath file
	 */
	//------------------------------------------------------------------------------------------------
	public String getBackupFile() 
	//==============================================
	{
		if (classpathfile_backup == null)
			return null;

		return replaceProperties(classpathfile_backup);
	}

	/**
	 * Sets the backup classpath file.
	 * @param backup_file
	 * 	the backup filename
	 */
	//------------------------------------------------------------------------------------------------
	public void setBackupFile(String backup_file) 
	//==============================================
	{
		classpathfile_backup = backup_file;
	}

	/**
	 * Gets the restoration file.
	 * @return restore file
	 * 	the restore file
	 */
	//------------------------------------------------------------------------------------------------
	public String getRestoreFile()
	//==============================================
	{
		if (classpathfile_restore == null)
			return null;

		return replaceProperties(classpathfile_restore);
	}

	/**
	 * Sets the restore file.
	 * @param restore_file
	 * 	the restore file
	 */
	//------------------------------------------------------------------------------------------------
	public void setRestoreFile(String restore_file)
	//==============================================
	{
		classpathfile_restore = restore_file;
	}

	/**
	 * Updates the classpath file and saves the old paths in the backup file.
	 * @throws InstallException
	 * 	if the classpath file could not be updated
	 */
	//------------------------------------------------------------------------------------------------
	@SuppressWarnings("resource")
	private void backupClasspathFile() throws InstallException
	//==============================================
	{
		APathsIterator classpath_iter     = getIteratorImpl(getFile());
		File           classpath_file     = FileHelper.getInstance().normalize(getFile() + TEMP_EXTENSION);
		File           classpath_file_bak = FileHelper.getInstance().normalize(getBackupFile());

		try 
		{
			boolean 	created_dirs        = createDirs(classpath_file);
			boolean     created_backup_dirs = createDirs(classpath_file_bak);
			// Both streams append, so lines from earlier runs stay in the backup file ahead of the
			// new ones.
			PrintStream ps_file             = new PrintStream(new FileOutputStream(classpath_file, true)); // append
			PrintStream ps_backup           = new PrintStream(new FileOutputStream(classpath_file_bak, true)); // append

			// perform the actual update
			updateClasspathFile(classpath_iter, ps_file, ps_backup);

			ps_file.close();
			ps_backup.close();

			// Empty outputs are deleted, together with their parent if createDirs made it. An
			// update that produced no backup lines, with no earlier content, leaves no backup
			// file.
			cleanUp(classpath_file, created_dirs);
			cleanUp(classpath_file_bak, created_backup_dirs);
		} 
		catch (Exception e) 
		{
			throw new InstallException(this, "Unable to update classpath file.", 1, e);
		}

		// replace the original file with the temp file
		File original_file = FileHelper.getInstance().normalize(getFile());
		// The original is deleted before the check. When every path was removed and cleanUp
		// deleted the empty temp file, no classpath file remains.
		original_file.delete();
		if (classpath_file.exists())
			classpath_file.renameTo(original_file);
	}
	/**
	 * Cleans up. Removes the specified file and path if the file has no content.
	 * <br>If the path was created during the execution of this action, that path is also deleted.
	 * 
	 * @param output_file
	 * 	the file to be removed
	 * @param created
	 * 	flag indicating whether the path of the specified file was created
	 * as part of execution of this action
	 * 
	 */
	//------------------------------------------------------------------------------------------------
	private void cleanUp(File output_file, boolean created)
	//==============================================
	{
		// File.delete on a directory only succeeds when it is empty, so a created parent that
		// holds other files stays.
		File output_file_parent = output_file.getParentFile();
		if (output_file.length() == 0)
		{
			output_file.delete();

			if (created)
				output_file_parent.delete();
		}
	}

	/**
	 * Creates all the directories in the specified filepath.
	 * @param output_file
	 * 	the filepath
	 */
	//------------------------------------------------------------------------------------------------
	private boolean createDirs(File output_file)
	//==============================================
	{
		if (output_file == null)
			return false;

		File output_file_parent = output_file.getParentFile();
		// Returns true only when this call created the parent, so cleanUp never removes a
		// directory that existed before.
		if (output_file_parent != null && !output_file_parent.exists())
		{
			output_file_parent.mkdirs();
			return true;
		}

		return false;
	}

	/**
	 * Gets the regular implementation of the iterator.
	 * @param filename
	 * 	filename
	 * @return ClasspathFileIterator
	 * 	the ClasspathFileIterator
	 * @throws InstallException
	 * 	if an error occurs while reading/parssing the file
	 */
	//------------------------------------------------------------------------------------------------
	private APathsIterator getIteratorImpl(String filename) throws InstallException
	//==============================================
	{
		try
		{
			if (filename == null)
				return null;

			// Passing a supplier rather than the current value keeps paths read from the file in
			// step with setNormalizePaths.
			return new ClasspathFileIterator(filename, () -> normalizePaths);
		} 
		catch (Exception e)
		{
			throw new InstallException(this, "Unable to update classpath file \"" + filename + "\"", 1, e);
		}
	}
	
	/**
	 * Gets the backup implementation of the iterator.
	 * @param filename
	 * 	filename
	 * @return BackupClasspathFileIterator
	 * 	the BackupClasspathFileIterator
	 * @throws InstallException
	 * 	if an error occurs while reading/parssing the file
	 */
	//------------------------------------------------------------------------------------------------
	private APathsIterator getBackupIteratorImpl(String filename) throws InstallException
	//==============================================
	{
		try
		{
			if (filename == null)
				return null;

			return new BackupClasspathFileIterator(filename, () -> normalizePaths);
		}
		catch (Exception e)
		{
			throw new InstallException(this, "Unable to update classpath file \"" + filename + "\"", 1, e);
		}
	}

	//------------------------------------------------------------------------------------------------
	private void restoreClasspathFile() throws InstallException
	//==============================================
	{
		APathsIterator classpath_iter = getIteratorImpl(getFile());
		APathsIterator backup_iter  = getBackupIteratorImpl(getRestoreFile());
		File           classpath_file = FileHelper.getInstance().normalize(getFile() + TEMP_EXTENSION);

		try
		{
			@SuppressWarnings("resource")
			PrintStream ps_file = new PrintStream(new FileOutputStream(classpath_file, true)); // append

			// perform the actual update
			restoreClasspathFile(classpath_iter, backup_iter, ps_file);

			ps_file.close();

			cleanUp(classpath_file, false);
		}
		catch (Exception e)
		{
			throw new InstallException(this, "Unable to update classpath file.", 1, e);
		}

		// replace the original file with the temp file
		File original_file = FileHelper.getInstance().normalize(getFile());
		// The original is deleted before the check. When every path was dropped and cleanUp
		// removed the empty temp file, no classpath file remains.
		original_file.delete();
		if (classpath_file.exists())
			classpath_file.renameTo(original_file);
	}

	//------------------------------------------------------------------------------------------------
	private void restoreClasspathFile(APathsIterator path_iter, APathsIterator backup_iter, PrintStream ps) 
	//==============================================
	{
		getProject().log(this, "Restoring classpath file \"" + path_iter.getFileName() + "\" .", 3);

		// store all the backup paths in a map with the path as key
		Map<String, Classpath> backup_classpath_map = new LinkedHashMap<String, Classpath>();
		while (backup_iter.hasNext()) 
		{
			Classpath backup_path = backup_iter.next();
			// A later backup line for the same path replaces the earlier value but keeps the
			// earlier position, so the last recorded action for a path wins.
			backup_classpath_map.put(backup_path.getPath(), backup_path);
		}

		// iterate through the original paths and check whether to keep each path
		while (path_iter.hasNext()) 
		{
			Classpath current_path = path_iter.next();
			Classpath backup_path  = backup_classpath_map.get(current_path.getPath());

			if (backup_path != null) 
			{
				// A "REMOVE:" entry drops the current line; an "ADD:" entry keeps it as it is.
				if (!backup_path.shouldRemove())
					ps.println(current_path.toString());

				// remove the processed path (so we'll know which is which later)
				backup_classpath_map.remove(current_path.getPath());
				continue;
			}

			// write the current path into the temp file; then should be kept
			ps.println(current_path.toString());
		}

		// check for paths to be added
		Collection<Classpath>      backup_paths      = backup_classpath_map.values();
		Iterator<Classpath>        backup_paths_iter = backup_paths.iterator();
		// Leftover "ADD:" entries are appended at the end, not at their former positions. Leftover
		// "REMOVE:" entries name paths no longer present and are ignored. Example: file [a, c]
		// with backup [ADD:b, REMOVE:c] gives [a, b].
		while (backup_paths_iter.hasNext()) 
		{
			Classpath backup_classpath = backup_paths_iter.next();
			if (!backup_classpath.shouldRemove())
				ps.println(backup_classpath.toString());
		}

		getProject().log(this, "Successfully restored classpath file \"" + path_iter.getFileName() + "\".", 3);
	}

	/**
	 * This method processes and updates the clasppath file given. It iterates through the list of clasppaths to be updated
	 * and checks if the classpath already exists in the specified file. If it does, it substitutes the old value with the
	 * new one. It then writes the new classpath into the temporary file.
	 * 
	 * @param path_iter
	 * 	the APathsIterator instance that iterates through the current clasppaths
	 * @param ps
	 * 	the PrintStream instance to write into
	 * @param ps_backup
	 * 	the PrintStream instance to write the restore actions into
	 */
	//------------------------------------------------------------------------------------------------
	private void updateClasspathFile(APathsIterator path_iter, PrintStream ps, PrintStream ps_backup) 
	//==============================================
	{
		getProject().log(this, "Updating classpath file \"" + path_iter.getFileName() + "\".", 3);

		// store all the updated paths in a map with the path as key
		Map<String, Classpath> updated_classpath_map = new LinkedHashMap<String, Classpath>();
		Iterator<Classpath>    updated_path_iter     = updated_paths.iterator();
		while (updated_path_iter.hasNext()) 
		{
			Classpath updated_path = updated_path_iter.next();
			// Keys are getPath() values, so configured and file paths match only after the same
			// substitution and normalization. If two configured paths share a key, the later one
			// replaces the earlier value.
			updated_classpath_map.put(updated_path.getPath(), updated_path);
		}

		// iterate through the current paths and check whether to update each one of them
		while (path_iter.hasNext()) 
		{
			Classpath original_path = path_iter.next();
			// A matched key is removed from the map. If a path is listed twice in the file, only
			// its first occurrence is updated or removed; later copies pass through unchanged.
			Classpath updated_path  = updated_classpath_map.get(original_path.getPath());

			if (updated_path != null) 
			{
				// A matched path marked for removal is left out of the new file and logged as
				// "ADD:" plus its current text, so a restore can write it back. A matched path
				// that is kept is written in its updated form and gets no backup line.
				if (updated_path.shouldRemove())
					ps_backup.println(RESTORE_ACTION_PREFIX_ADD + original_path.toString()); // paths to be added for restore
				else
					ps.println(updated_path.toString());

				// remove the processed path (so we'll know which is which later)
				updated_classpath_map.remove(original_path.getPath());
				continue;
			}

			// write the current path into the temp file; then should be kept
			ps.println(original_path.toString());
		}

		// check for paths to be added
		Collection<Classpath> updated_paths = updated_classpath_map.values();
		updated_path_iter = updated_paths.iterator();
		// Entries still in the map matched no line of the file. They are appended after all
		// existing lines, each with a "REMOVE:" backup line so a restore drops them again. Entries
		// marked for removal that were never present are skipped and leave no trace.
		while(updated_path_iter.hasNext())
		{
			Classpath updated_path = updated_path_iter.next();
			if (!updated_path.shouldRemove())
			{
				ps.println(updated_path.toString());
				ps_backup.println(RESTORE_ACTION_PREFIX_REMOVE + updated_path.toString()); // paths to be removed for restore
			}
		}

		getProject().log(this, "Successfully updated classpath file \"" + path_iter.getFileName() + "\".", 3);
	}

	/**
	 * Class Classpath.<br> This class encapsulates a classpath  to be included in the classpath file
	 */
	//#############################################################################################
	public static class Classpath extends AComponent
	//#############################################################################################
	{
		private String 				path;
		private String 				remove;
		private boolean 			loaded_from_file = false;
		/**
		 * Null means normalize, see shouldNormalize.
		 */
		private Supplier<Boolean>   normalize        = null;

		//------------------------------------------------------------------------------------------------
		public Classpath() 
		//==============================================
		{
			this(false);
		}
		
		//------------------------------------------------------------------------------------------------
		public Classpath(boolean loaded_from_file) 
		//==============================================
		{
			this.loaded_from_file = loaded_from_file;
		}
		
		//------------------------------------------------------------------------------------------------
		public boolean shouldNormalize()
		//==============================================
		{
			if (normalize == null)
				return true;
			
			return normalize.get();
		}
		
		//------------------------------------------------------------------------------------------------
		public void setNormalize(Supplier<Boolean> b)
		//==============================================
		{
			this.normalize = b;
		}

		//------------------------------------------------------------------------------------------------
		public String getPath() 
		//==============================================
		{
			if (path != null) 
			{
				String path_to_return;
				// Lines read from a file are taken literally; only configured paths get ${...}
				// substitution. A "${...}" text inside a classpath file is compared and written
				// unchanged.
				if (!loaded_from_file)
					path_to_return = replaceProperties(path);
				else 
					path_to_return = path;
				
				// Keys and toString both come from here, so every line this action writes is in
				// the normalized form, not the raw text read from the file.
				if (shouldNormalize())
					return Shell.normalizePath(path_to_return);
				
				return path_to_return;
			}
			return null;
		}
		
		//------------------------------------------------------------------------------------------------
		public boolean shouldRemove() 
		//==============================================
		{
			// Properties are substituted before parsing. Only "true", in any letter case, means
			// remove; null or any other text means keep.
			if (remove != null) 
				return Boolean.parseBoolean(replaceProperties(remove));
			else
				return false;
		}

		//------------------------------------------------------------------------------------------------
		public void setPath(String classpath) 
		//==============================================
		{
			this.path = classpath;
		}

		//------------------------------------------------------------------------------------------------
		public void setRemove(String remove) 
		//==============================================
		{
			this.remove = remove;
		}
		//------------------------------------------------------------------------------------------------
		@Override
		public boolean equals(Object other) 
		//==============================================
		{
			// Equality follows getPath(), so it depends on the normalize flag at the moment of the
			// call.
			if (other == null || !(other instanceof Classpath))
				return false;
	
			Classpath other_classpath = (Classpath) other;
			boolean name_match = false;
			if (getPath() != null)
				name_match = getPath().equals(other_classpath.getPath());
			else
				name_match = other_classpath.getPath() == null;
			
			return name_match;
		}
		//------------------------------------------------------------------------------------------------
		@Override
		public String toString() 
		//==============================================
		{
			return getPath();
		}
	}
	//#############################################################################################
	
	/**
	 * Abstract class APathsIterator.<br>
	 * 
	 * Defines operations for iterating through a collection of paths
	 */
	protected static abstract class APathsIterator implements Iterator<Classpath>
	//==========================================
	{
		protected Iterator<Classpath> iter;
		protected String              file_name;

		//------------------------------------------------------------------------------------------------
		public boolean hasNext() 
		//==============================================
		{
			// no file was read, so there are no paths
			if (iter == null)
				return false;
			return iter.hasNext();
		}

		//------------------------------------------------------------------------------------------------
		public Classpath next() 
		//==============================================
		{
			// no file was read, so there are no paths
			if (iter == null)
				throw new NoSuchElementException();

			return iter.next();
		}

		//------------------------------------------------------------------------------------------------
		public void remove() 
		//==============================================
		{
			throw new UnsupportedOperationException();
		}

		public String getFileName() 
		//===============================
		{
			return file_name;
		}
	}

	/**
	 * Class ClasspathFileIterator.<br>
	 * 
	 * Implements an iterator over paths in a classpath file,
	 * where each file-name is on a separate line.
	 */
	//#############################################################################################
	static class ClasspathFileIterator extends APathsIterator
	//#############################################################################################
	{
		protected Supplier<Boolean> normalize;
		
		//------------------------------------------------------------------------------------------------
		@SuppressWarnings("unused")
		private ClasspathFileIterator() 
		//==============================================
		{
		}
		
		//------------------------------------------------------------------------------------------------
		public ClasspathFileIterator(String file_name, Supplier<Boolean> normalize) throws FileNotFoundException,	IOException 
		//================================================================================================
		{
			this.normalize = normalize;
			File file = FileHelper.getInstance().normalize(file_name);
			// This is set before the file is opened, so getFileName works in log messages even
			// when the file is missing.
			this.file_name = file.getAbsolutePath();
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(file));
			} 
			catch (FileNotFoundException e)
			{
				// A missing file leaves iter null, which the base class treats as no paths. An
				// update then creates the file holding only the new paths.
				return;
			}

			String line = reader.readLine();

			ArrayList<Classpath> list = new ArrayList<Classpath>();
			// Reading stops at the first empty or whitespace-only line. Anything after it is
			// neither read nor written back, so it is gone once the file is replaced.
			while (line != null && line.trim().length() > 0) 
			{
				Classpath classpath = parseLine(line);

				list.add(classpath);
				line = reader.readLine();
			}

			reader.close();

			iter = list.iterator();
		}

		//------------------------------------------------------------------------------------------------
		protected Classpath parseLine(String line) 
		//==============================================
		{
			// Marked as loaded from file so its text skips property substitution in getPath.
			Classpath class_path = new Classpath(true);
			class_path.setNormalize(normalize);
			class_path.setPath(line);
			
			return class_path;
		}
	}
	//#############################################################################################
	
	/**
	 * Class BackupClasspathFileIterator.<br>
	 * 
	 * Implements an iterator over paths in a classpath backup file.
	 */
	//#############################################################################################
	static class BackupClasspathFileIterator extends ClasspathFileIterator 
	//#############################################################################################
	{
		@SuppressWarnings("unused")
		private BackupClasspathFileIterator() 
		//================================================================================================
		{
		}
		
		//------------------------------------------------------------------------------------------------
		public BackupClasspathFileIterator(String file_name, Supplier<Boolean> normalize) throws FileNotFoundException, IOException 
		//================================================================================================
		{
			super(file_name, normalize);
		}
		
		//------------------------------------------------------------------------------------------------
		@Override
		protected Classpath parseLine(String line) 
		//==============================================
		{
			Classpath class_path = new Classpath(true);
			class_path.setNormalize(normalize);
			String remove = "false";

			// The prefix selects the restore action: "ADD:" writes the path back and "REMOVE:"
			// drops it. A line with neither prefix is treated like "ADD:". Example:
			// "REMOVE:lib/x.jar" yields path "lib/x.jar" with remove "true".
			if(line.startsWith(RESTORE_ACTION_PREFIX_ADD))
			{
				remove = "false";
				line   = line.substring(RESTORE_ACTION_PREFIX_ADD.length());
			}
			else if(line.startsWith(RESTORE_ACTION_PREFIX_REMOVE))
			{
				remove = "true";
				line   = line.substring(RESTORE_ACTION_PREFIX_REMOVE.length());
			}

			class_path.setRemove(remove);
			class_path.setPath(line);

			return class_path;
		}
    }
}
//------------------------------------------------------------------------------------------------
