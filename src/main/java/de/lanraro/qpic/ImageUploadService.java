package de.lanraro.qpic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the pictures of the media directory to the server and checks the password there, each
 * on a worker thread, one run at a time. Results go to the ResultReceiver from the bind intent:
 * 0 upload started, 1 upload ended, 2 upload error, 4 password correct, 5 password check failed.
 * Errors carry a German "ErrorMessage". The server answers "OK" on success, otherwise its reason.
 */
public class ImageUploadService extends Service
{
	public class LocalBinder extends Binder
	{
		ImageUploadService getService()
		{
			return ImageUploadService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private ResultReceiver mResultReceiver = null;
	String mcUsername = "";
	String mcPassword = "";
	String mcMediaStorageDir = null;
	boolean mbUploadWithWLANOnly = true;
	boolean mbUploadWithRoaming = false;
	StatusRecord mStatusRecord = null;
	PictureObserver mPictureObserver = null;
	boolean mbUploadIsRunning = false;
	boolean mbUploadAgain = false;
	boolean mbCheckIsRunning = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		mResultReceiver = intent.getParcelableExtra("receiverTag");
		return mBinder;
	}

	public void SetResultReceiver(ResultReceiver receiver)
	{
		mResultReceiver = receiver;
	}

	public void SetCredentials(String cUsername, String cPassword, String cMediaStorageDir,
			boolean bUploadWithWLANOnly, boolean bUploadWithRoaming)
	{
		mcUsername = cUsername;
		mcPassword = cPassword;
		mbUploadWithWLANOnly = bUploadWithWLANOnly;
		mbUploadWithRoaming = bUploadWithRoaming;
		// A new media directory gets its own status record and observer.
		if (!cMediaStorageDir.equals(mcMediaStorageDir))
		{
			mcMediaStorageDir = cMediaStorageDir;
			mStatusRecord = new StatusRecord(getApplicationContext(), mcMediaStorageDir);
			if (mPictureObserver != null)
				mPictureObserver.stopWatching();
			mPictureObserver = new PictureObserver(mcMediaStorageDir, this);
			mPictureObserver.startWatching();
		}
	}

	public void StartUpload()
	{
		synchronized (this)
		{
			// A request during a run makes the run go once more, so no new picture is missed.
			if (mbUploadIsRunning)
			{
				mbUploadAgain = true;
				return;
			}
			mbUploadIsRunning = true;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bAgain = true;
				while (bAgain)
				{
					Upload();
					synchronized (ImageUploadService.this)
					{
						bAgain = mbUploadAgain;
						mbUploadAgain = false;
						mbUploadIsRunning = bAgain;
					}
				}
			}
		}).start();
	}

	public void StartCheckPassword()
	{
		synchronized (this)
		{
			if (mbCheckIsRunning)
				return;
			mbCheckIsRunning = true;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				CheckPassword();
				synchronized (ImageUploadService.this)
				{
					mbCheckIsRunning = false;
				}
			}
		}).start();
	}

	/**
	 * Only with a connected network, only over WLAN if so set, and while roaming only if allowed.
	 */
	boolean UploadAllowed()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
			return false;
		if (mbUploadWithWLANOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
			return false;
		if (networkInfo.isRoaming() && !mbUploadWithRoaming)
			return false;
		return true;
	}

	private void Upload()
	{
		if (mStatusRecord == null || !UploadAllowed())
			return;
		SendResult(0, null);
		String cError = null;
		File[] files = Utilities.listFilesRecursive(new File(mcMediaStorageDir));
		if (files != null)
		{
			for (File file : files)
			{
				if (!file.getName().toLowerCase().endsWith(".jpg") || !mStatusRecord.UploadNecessary(file))
					continue;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("Check", "3"));
				nameValuePairs.add(new BasicNameValuePair("Filename", Utilities.getFilename(file, mcMediaStorageDir, getApplicationContext())));
				try
				{
					nameValuePairs.add(new BasicNameValuePair("Image", Base64.encodeToString(ReadFile(new FileInputStream(file)), Base64.NO_WRAP)));
				} catch (IOException e)
				{
					// Das Bild wird noch geschrieben oder wurde entfernt, der nächste Lauf holt es nach
					continue;
				}
				cError = CheckReply(Request(nameValuePairs));
				if (cError != null)
					break;
				mStatusRecord.RecordUpload(file);
			}
		}
		if (cError == null)
			cError = SendRecords();
		if (cError == null)
		{
			SendResult(1, null);
		}
		else
		{
			SendResult(2, "Upload fehlgeschlagen: " + cError);
		}
	}

	/**
	 * Sends the control file Records.csv, so that the server keeps it with the account.
	 */
	private String SendRecords()
	{
		String cRecords;
		synchronized (StatusRecord.statusRecordSynchronizer)
		{
			try
			{
				cRecords = new String(ReadFile(openFileInput("Records.csv")), "UTF-8");
			} catch (IOException e)
			{
				return null;
			}
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("Check", "4"));
		nameValuePairs.add(new BasicNameValuePair("Records", cRecords));
		return CheckReply(Request(nameValuePairs));
	}

	/**
	 * On a correct password the server's copy of the control file becomes RecordsDownload.csv,
	 * and the upload that found no control file runs again.
	 */
	private void CheckPassword()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("Check", "1"));
		String cReply = Request(nameValuePairs);
		String cError = CheckReply(cReply);
		if (cError != null)
		{
			SendResult(5, cError);
			return;
		}
		synchronized (StatusRecord.statusRecordSynchronizer)
		{
			try
			{
				OutputStreamWriter osw = new OutputStreamWriter(openFileOutput("RecordsDownload.csv", Context.MODE_PRIVATE), "UTF-8");
				osw.write(cReply.substring(cReply.indexOf('\n') + 1));
				osw.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		SendResult(4, "Das Passwort ist korrekt.");
		StartUpload();
	}

	/**
	 * Returns null when the reply's first line is "OK", else the message to show.
	 */
	private String CheckReply(String cReply)
	{
		if (cReply == null)
			return "Netzwerk-Problem, der Server ist nicht erreichbar";
		if (cReply.equals("OK") || cReply.startsWith("OK\n"))
			return null;
		return cReply;
	}

	/**
	 * Posts the form with the credentials to the server. Returns its reply, or null when it could
	 * not be reached.
	 */
	private String Request(List<NameValuePair> nameValuePairs)
	{
		nameValuePairs.add(new BasicNameValuePair("Username", mcUsername));
		nameValuePairs.add(new BasicNameValuePair("Passwd", mcPassword));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://lanraro-host.example/");
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resultEntity = response.getEntity();
			if (resultEntity == null)
				return "";
			return EntityUtils.toString(resultEntity, HTTP.UTF_8);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] ReadFile(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int nRead;
		try
		{
			while ((nRead = in.read(buffer)) > 0)
				data.write(buffer, 0, nRead);
		} finally
		{
			in.close();
		}
		return data.toByteArray();
	}

	private void SendResult(int nResultCode, String cMessage)
	{
		ResultReceiver receiver = mResultReceiver;
		if (receiver == null)
			return;
		Bundle bundle = new Bundle();
		if (cMessage != null)
			bundle.putString("ErrorMessage", cMessage);
		receiver.send(nResultCode, bundle);
	}
}
