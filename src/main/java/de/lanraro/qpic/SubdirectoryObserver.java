package de.lanraro.qpic;

import android.os.FileObserver;

/**
 * Forwards events of one subdirectory so the main observer handles them like its own.
 */
public class SubdirectoryObserver extends FileObserver
{
	PictureObserver mMainObserver;
	
	public SubdirectoryObserver(String path, int events, PictureObserver mainObserver)
	{
		super(path, events);
		mMainObserver = mainObserver;
	}

	@Override
	public void onEvent(int event, String path)
	{
		mMainObserver.onEvent(event, path);		
	}
}
