/*
 * Keeps a per-image status table in the app's private file Records.csv, one line
 * "name;lastModified;quality;prints;..." per image, keyed by the name from Utilities.getFilename.
 * Reads scan the whole file; each update streams it line by line into New_Records.csv, rewriting
 * the matching line or appending a new one, then replaces the old file with the new. Every public
 * method works under one static lock, and the RecordInput and RecordOutput fields are only used
 * inside it. When no record file exists, OpenInput may create one, ask the user, or start a
 * password check, and returns null so the caller does nothing.
 */
package de.lanraro.qpic;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class StatusRecord
{
	public StatusRecord(Context context,String MediaStorageDir)
	{
		ApplicationContext = context;
		mcMediaStorageDir = MediaStorageDir;
		RecordInput = null;
		RecordOutput = null;
	}
	Context ApplicationContext = null;
	String mcMediaStorageDir;
	BufferedReader RecordInput;
	OutputStreamWriter RecordOutput;
	
	/**
	 * Index 0 counts all entries, indices 1 to 3 count entries per quality value; refilled by each
	 * successful ReadUserParams.
	 */
	int [] nImageCount = new int[4];
	/**
	 * Static, so updates from all StatusRecord instances are serialized on the same files.
	 */
	static final Object statusRecordSynchronizer = new Object();
		
	private BufferedReader OpenInput()
	{

		FileInputStream fIn = null;
		try
		{
			fIn = ApplicationContext.openFileInput("Records.csv");
		} catch (FileNotFoundException e)
		{
			// Diese Fehlermeldung ist völlig normal, wenn tatsächlich noch "kein Status" Record vorhanden ist!
			try
			{
				// Fallback source; the first update then writes New_Records.csv and RenameFiles
				// turns it into Records.csv, so later reads use that.
				fIn = ApplicationContext.openFileInput("RecordsDownload.csv");
			} catch (FileNotFoundException e1)
			{
				// Only one of the three branches runs; in the ask-user and password branches fIn
				// stays null and null is returned.
				if (MainActivity.bCreateRecordsFile)
				{
		        	try
		        	{
						FileOutputStream fOut = ApplicationContext.openFileOutput("Records.csv", Context.MODE_PRIVATE);
						OutputStreamWriter osw = new OutputStreamWriter(fOut);
						// The header has no ';', so ReadUserParams does not count it as an entry.
						osw.write("QPic control file\n");
						osw.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
					try
					{
						fIn = ApplicationContext.openFileInput("Records.csv");
					} catch (FileNotFoundException e3)
					{
						e3.printStackTrace();
					}
				}
		        else if (MainActivity.bAskUser)
		        {
		        	if (MainActivity.main != null)
		        	{
			        	MainActivity.main.runOnUiThread(new Runnable()
						{
		        			public void run()
		        			{
		        				MainActivity.main.AskUserToCreateRecords();
		        			}
		        		});
		        	}
		        }
		        else if (MainActivity.mService != null)
	        	{
		    		// Frage mService nach Passwort
		    		MainActivity.mService.SetResultReceiver(MainActivity.mServiceResultReceiver);
		    		MainActivity.mService.StartCheckPassword();
	        	}
			}
		}
	
		BufferedReader Input = null;
		if (fIn != null)
		{
			InputStreamReader isr = new InputStreamReader(fIn);
			Input = new BufferedReader(isr);
		}
		return Input;
	}
	
	private void CloseInput()
	{
		try
		{
			RecordInput.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	private OutputStreamWriter OpenOutput()
	{
     	FileOutputStream fOut = null;
		try
		{
			// MODE_PRIVATE truncates any New_Records.csv left from an earlier run.
			fOut = ApplicationContext.openFileOutput("New_Records.csv", Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		OutputStreamWriter Output = null;
		if (fOut != null)
			Output = new OutputStreamWriter(fOut);
		return Output;
	}
	
	private void CloseOutput()
	{
		try
		{
			RecordOutput.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void RenameFiles()
	{
    	File oldFile = ApplicationContext.getFileStreamPath("Records.csv");
    	File newFile = ApplicationContext.getFileStreamPath("New_Records.csv");
    	
    	// The old file is removed first so the new one can take its name; failures are only
    	// logged.
    	boolean bSuccess = oldFile.delete();
    	if (!bSuccess)
    		Log.d( "Record Upload", "Couldn't delete original file after update" );
    	bSuccess = newFile.renameTo(oldFile);
    	if (!bSuccess)
    		Log.d( "Record Upload", "Couldn't rename file after update" );
	}
	
	/**
	 * Returns false when the path is not a file or no record can be opened; returns true when no
	 * line matches or the stored time is empty or differs; false only when the stored time equals
	 * lastModified. A name written by RecordUserParams alone has an empty time and so still
	 * uploads.
	 */
	public boolean UploadNecessary(File file)
	{
		boolean bUpload = false;
		boolean bResult = true;		// Default to upload
		if (file.isFile())
		{
			String cRecordedFilename = Utilities.getFilename(file, mcMediaStorageDir, ApplicationContext);
			
			synchronized (statusRecordSynchronizer)
			{
				RecordInput = OpenInput();
			
				if (RecordInput != null)
				{
					String line = null;
					while (true)
					{
						try {
							line = RecordInput.readLine();
						} catch (IOException e) {
							e.printStackTrace();
						}					
						if (line == null)
							break;
		
						// Limit 3 splits off only name and time; the rest of the line stays in
						// Part[2].
						String[] Part = line.split(";",3);
						if (Part[0].equals(cRecordedFilename))
						{
							if (Part[1].length() < 1)
								bResult = true;
							else if (Long.parseLong(Part[1]) == file.lastModified())
								bResult = false;
							break;
						}
					}
					CloseInput();
					bUpload = bResult;
				}
			}
		}
		return bUpload;
	}	
	
	/**
	 * Stamps the file's lastModified into its record after an upload, so UploadNecessary returns
	 * false until the file changes.
	 */
	public void RecordUpload(File imageFile)
	{
		String cFilename = Utilities.getFilename(imageFile, mcMediaStorageDir,ApplicationContext);
		synchronized (statusRecordSynchronizer)
		{
			RecordInput = OpenInput();
			RecordOutput = OpenOutput();

			if (RecordInput != null && RecordOutput != null)
			{
				boolean bFound = false;
				String line = null;
				while (true)
				{
					try {
						line = RecordInput.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}					
					if (line == null)
					{
						if (bFound == false)
						{
							// Add new entry to record
							line = cFilename + ";" + Long.toString(imageFile.lastModified()) + ";" + ";" + ";";
							try
							{							
								RecordOutput.write(line + "\n");
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						break;
					}
		
					// With limit 4 the last part keeps the remaining text; "x;;2;1;" gives x, "",
					// 2, "1;" and is rewritten as "x;12345;2;1;".
					String[] Part = line.split(";",4);
					if (Part[0].equals(cFilename))
					{
						Part[1] = Long.toString(imageFile.lastModified());
						line = Part[0] + ";" + Part[1] + ";" + Part[2] + ";" + Part[3];
						bFound = true;
					}
					
					try
					{							
						RecordOutput.write(line + "\n");
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				CloseInput();
				CloseOutput();
				// Renaming only after both streams are closed so the new file is complete.
				RenameFiles();
			}
			else
			{
				// Closes whichever of the two did open.
				if (RecordInput != null)
					CloseInput();
				if (RecordOutput != null)
					CloseOutput();
			}
		}
	}
	
	/**
	 * Same copy-and-rewrite pass as RecordUpload, but it changes quality and prints and leaves the
	 * time alone.
	 */
	public void RecordUserParams(File imageFile, int nQuality, int nPrints)
	{
		String cFilename = Utilities.getFilename(imageFile, mcMediaStorageDir,ApplicationContext);
		synchronized (statusRecordSynchronizer)
		{
			RecordInput = OpenInput();
			RecordOutput = OpenOutput();

			if (RecordInput != null && RecordOutput != null)
			{
				boolean bFound = false;
				String line = null;
				while (true)
				{
					try {
						line = RecordInput.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}					
					if (line == null)
					{
						if (bFound == false)
						{
							// Add new entry to record
							line = cFilename + ";" + ";" + Long.toString(nQuality) + ";" + Long.toString(nPrints) + ";";
							try
							{							
								RecordOutput.write(line + "\n");
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						break;
					}
		
					// Limit 5 keeps anything after the prints field in Part[4]; "x;12345;;;"
					// becomes "x;12345;-1;0;" for quality -1 and 0 prints.
					String[] Part = line.split(";",5);
					if (Part[0].equals(cFilename))
					{
						Part[2] = Long.toString(nQuality);
						Part[3] = Long.toString(nPrints);
						line = Part[0] + ";" + Part[1] + ";" + Part[2] + ";" + Part[3] + ";" + Part[4];
						bFound = true;
					}
					
					try
					{							
						RecordOutput.write(line + "\n");
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				CloseInput();
				CloseOutput();
				RenameFiles();
			}
			else
			{
				// Closes whichever of the two did open.
				if (RecordInput != null)
					CloseInput();
				if (RecordOutput != null)
					CloseOutput();
			}
		}
	}

	/**
	 * One pass both recounts nImageCount over all entries and picks up the requested file's
	 * quality and print count; fields left empty keep ImageData's own values.
	 */
	public ImageData ReadUserParams(File imageFile)
	{
		String cFilename = Utilities.getFilename(imageFile, mcMediaStorageDir, ApplicationContext);
		ImageData imageData = new ImageData();
		
		synchronized (statusRecordSynchronizer)
		{
			RecordInput = OpenInput();
			
			if (RecordInput != null)
			{
				for (int i = 0; i <= 3; ++i)
					nImageCount[i] = 0;
				String line = null;
				while (true)
				{
					try {
						line = RecordInput.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}					
					if (line == null)
						break;
		
					String[] Part = line.split(";",5);
					// The header line holds no ';' and is no entry.
					if ((Part[0].length() > 0) && (Part.length > 1))
					{
						// An empty quality counts as 1; -1 or values above 3 count only in the
						// total, so qualities "", "2", "-1" give counts 3, 1, 1, 0.
						int nIndex = 1;
						if (Part.length > 2)
						{
							if (Part[2].length() > 0)
								nIndex = Integer.parseInt(Part[2]);
							if ((nIndex > 0) && (nIndex <= 3))
								nImageCount[nIndex]++;
						}
						nImageCount[0]++;
					}
					// Not stopped at the first match, so the counts cover the whole file and a
					// later duplicate line overrides an earlier one.
					if (Part[0].equals(cFilename))
					{
						if (Part[2].length() > 0)
							imageData.nQuality=Integer.valueOf(Part[2]);
						if (Part[3].length() > 0)
							imageData.nPrintCount=Integer.valueOf(Part[3]);
					}
				}
				CloseInput();
			}
		}
		return(imageData);
	}
}
