package de.lanraro.qpic;

import android.content.Context;
import android.provider.Settings;

import java.io.File;

public class Utilities
{
	/**
	 * Returns the directory's entries, directories included, followed by those of each non-hidden
	 * subdirectory, depth first. Hidden directories are listed but not entered. Returns null if
	 * the top directory cannot be listed; a subdirectory that cannot be listed adds nothing.
	 */
	public static File [] listFilesRecursive(File directory)
	{
	    // get list of files within a directory
	    File[] filesNextLevel = null;
	    File [] filesThisLevel = directory.listFiles();

	    if (filesThisLevel != null)
	    {
		    for (File thisFile : filesThisLevel)
		    {
		    	if (thisFile.isDirectory())
		    	{
		    		if (!thisFile.getName().startsWith("."))
		    		{
		    			File [] filesSubDir = listFilesRecursive(thisFile);
		    			if (filesNextLevel == null)
		    			{
		    				filesNextLevel = filesSubDir;
		    			}
		    			else if (filesSubDir != null)
		    			{
		    				int lengthCurrent = filesNextLevel.length;
		    				File [] filesNew = new File[lengthCurrent + filesSubDir.length];
		    				System.arraycopy(filesNextLevel, 0, filesNew, 0, lengthCurrent);
		    				System.arraycopy(filesSubDir, 0, filesNew, lengthCurrent, filesSubDir.length);
		    				filesNextLevel = filesNew;
		    			}
		    		}
		    	}
		    }
	    	if (filesNextLevel != null)
	    	{
				int lengthCurrent = filesThisLevel.length;
				File [] filesNew = new File[lengthCurrent + filesNextLevel.length];
				System.arraycopy(filesThisLevel, 0, filesNew, 0, lengthCurrent);
				System.arraycopy(filesNextLevel, 0, filesNew, lengthCurrent, filesNextLevel.length);
				filesThisLevel = filesNew;
	    	}
	    }		    
	    return filesThisLevel;
	}
	
	/**
	 * Builds the record key: the path after the storage directory with '/' turned into '_',
	 * prefixed with ANDROID_ID when a context is given. Example: dir "/sdcard/P" and file
	 * "/sdcard/P/a/b.jpg" give "<id>_a_b.jpg". The path must start with the directory plus a
	 * separator.
	 */
	public static String getFilename(File imageFile, String CurrentMediaStorageDir, Context ApplicationContext)
	{
		String cFilename = imageFile.getPath();
		int nSlashIndex = CurrentMediaStorageDir.length();
		
		cFilename = cFilename.substring(nSlashIndex + 1).replace('/', '_');
		if (ApplicationContext != null)
		{
			String android_id = Settings.Secure.getString(ApplicationContext.getContentResolver(),Settings.Secure.ANDROID_ID); 

			cFilename = android_id + "_" + cFilename;
		}
		return cFilename;
	}
}
