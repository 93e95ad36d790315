/*
 * Watches a picture directory, and each non-hidden subdirectory present when it is built, for
 * writes, creates, moves and deletes. Subdirectory events reach onEvent via SubdirectoryObserver
 * with the subdirectory name prefixed. On a delete or move-out the file's record is reset to
 * quality -1 and zero prints and the image list is flagged as changed; every event asks the upload
 * service to start an upload.
 */
package de.lanraro.qpic;

import android.os.FileObserver;

import java.io.File;

public class PictureObserver extends FileObserver
{
	private ImageUploadService imageUploadService = null;
	public PictureObserver(String path, ImageUploadService service)
	{
		super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
		// Eventuell existierende Unterordner beobachten!
		int nEvents = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE;
		File directory = new File(path);
		File[] sub = directory.listFiles();
		if (sub != null)
		{
	    	// Sized for all entries, but only directories fill slots; m_nObserverCount counts the
	    	// used ones.
	    	mSubObservers = new SubdirectoryObserver[sub.length];
	    	for (File thisFile : sub)
	    	{
	    		// Only one level of subdirectories is watched; deeper folders created inside them
	    		// get no observer.
	    		if (!thisFile.isDirectory() || thisFile.getName().startsWith("."))
	    			continue;
	
	    		mSubObservers[m_nObserverCount] = new SubdirectoryObserver(thisFile.getPath(), nEvents, this);
				mSubObservers[m_nObserverCount].startWatching();
				m_nObserverCount++;
	    	}
		}
		imageUploadService = service;
		mcPath = path;
	}
	
	protected void finalize()
	{
		// Only the subdirectory observers are stopped here.
		for (int n = 0; n < m_nObserverCount; ++n)
			mSubObservers[n].stopWatching();
	}
	
    private SubdirectoryObserver[] mSubObservers;
    private int m_nObserverCount = 0;
    private String mcPath;
	
	@Override
	public void onEvent(int event, String path)
	{
		// Bild wurde entfernt oder verschoben
		if ((event & (FileObserver.MOVED_FROM | FileObserver.DELETE)) != 0)
		{
			if (MainActivity.main != null)
			{
				// The event's path is relative to the watched directory.
				File imageFile = new File(mcPath, path);
				// Resets the record without removing its line; a later read returns quality -1 and
				// zero prints for that name.
				MainActivity.statusRecord.RecordUserParams(imageFile,-1,0);
				MainActivity.bImageListChanged = true;
			}
		}

		// Called for every event, including create and close-write, not only removals.
		imageUploadService.StartUpload();
	}
}
