package de.lanraro.qpic;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the results of ImageUploadService to the receiver that is set, MainActivity while it
 * lives. Results that arrive while none is set are dropped.
 */
public class ImageUploadResultReceiver extends ResultReceiver
{
	public interface Receiver
	{
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver;

	public ImageUploadResultReceiver(Handler handler)
	{
		super(handler);
	}

	public void setReceiver(Receiver receiver)
	{
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		if (mReceiver != null)
			mReceiver.onReceiveResult(resultCode, resultData);
	}
}
