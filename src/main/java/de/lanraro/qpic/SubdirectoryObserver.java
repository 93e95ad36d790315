/*
 * Relays one subdirectory's events to the PictureObserver, with the subdirectory name put in front
 * of each path.
 */
package de.lanraro.qpic;

import android.os.FileObserver;

import java.io.File;

public class SubdirectoryObserver extends FileObserver
{
	PictureObserver mMainObserver;
	String mcSubdirectory;
	
	public SubdirectoryObserver(String path, int events, PictureObserver mainObserver)
	{
		super(path, events);
		mMainObserver = mainObserver;
		// Only the last name component is kept, matching the one level that PictureObserver
		// watches; "Camera" plus "a.jpg" gives "Camera/a.jpg".
		mcSubdirectory = new File(path).getName();
	}

	@Override
	public void onEvent(int event, String path)
	{
		// The main observer takes paths relative to its own directory.
		mMainObserver.onEvent(event, new File(mcSubdirectory, path).getPath());		
	}
}
