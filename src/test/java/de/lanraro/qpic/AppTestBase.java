/*
 * Gives each Robolectric test a fresh MainActivity and the helpers to drive it. resetStatics
 * clears MainActivity's static fields before every test. start writes the account settings to the
 * default SharedPreferences, registers ImageUploadService for the app's bind when a user name is
 * given, builds the activity, and then wraps its ImageUploadResultReceiver so that each result
 * code is recorded in results before it reaches the activity. Pictures are written as real JPEGs
 * into DCIM, the control file Records.csv into the app's file directory, and accounts as
 * directories under STAND_IN_DATA. Touches, menu choices and clicks end with idle so that posted
 * work runs before the test looks, and waitFor polls for work done on other threads.
 */
package de.lanraro.qpic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts MainActivity as Android does and drives it as a user would; MainActivity keeps its state in static fields. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PostingResultReceiver.class)
public abstract class AppTestBase
{
	/** As on Android, a ResultReceiver with a Handler hands each result to the Handler's thread (Robolectric's own calls it at once). */
	@Implements(ResultReceiver.class)
	public static class PostingResultReceiver
	{
		/**
		 * Robolectric fills this with the ResultReceiver being shadowed, so send can reach its
		 * private Handler field.
		 */
		@RealObject
		ResultReceiver realReceiver;

		/**
		 * Replaces ResultReceiver.send for every ResultReceiver in these tests, because the Config
		 * on the class names this shadow.
		 */
		@Implementation
		protected void send(final int resultCode, final Bundle resultData)
		{
			// mHandler is the Handler passed to the constructor; a receiver built without one
			// would make the post below throw a NullPointerException.
			Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
			// Because the call is posted rather than made at once, a result reaches
			// ImageUploadResultReceiver.onReceiveResult only when the main looper runs, so tests
			// see results after idle or waitFor, in the order they were sent.
			handler.post(() -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
		}
	}

	/**
	 * Relative path, resolved against the test process's working directory; account writes user
	 * directories here, and NewAccountTest reads the Passwd file a created account leaves here.
	 */
	static final File STAND_IN_DATA = new File("stubs/data");
	Application app;
	File dcim;
	ImageUploadService service;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test and holds
	 * the codes in arrival order.
	 */
	List<Integer> results = new ArrayList<Integer>();
	/**
	 * Set by start; each later start replaces it, so destroy acts on the newest activity.
	 */
	ActivityController<MainActivity> controller;

	/**
	 * MainActivity's statics outlive one activity and one test, so without this reset a test would
	 * see the previous test's service, file list, counts or flags.
	 */
	@Before
	public void resetStatics()
	{
		app = RuntimeEnvironment.getApplication();
		dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		MainActivity.main = null;
		MainActivity.bAskUser = false;
		MainActivity.mService = null;
		MainActivity.mBound = false;
		MainActivity.statusRecord = null;
		MainActivity.AllFilesList = null;
		MainActivity.nFileCount = 0;
		MainActivity.bCreateRecordsFile = false;
		MainActivity.m_bUploadError = false;
		MainActivity.m_bPasswordCheckIsRunning = false;
	}

	/**
	 * Writes a real 60 by 40 JPEG, so that decoding works, and gives it a colour that depends on
	 * lastModified, so pictures differ.
	 */
	File jpeg(String name, long lastModified) throws IOException
	{
		File file = new File(dcim, name);
		// Creates subdirectories when the name holds a path, such as Camera/b.jpg or
		// .hidden/d.jpg.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb((int) lastModified % 256, 80, 160));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Set after the stream is closed, because writing would otherwise leave the current time;
		// this time orders the pictures and is stored in the control file.
		file.setLastModified(lastModified);
		return file;
	}

	/**
	 * Overwrites Records.csv in the app's file directory, the file that StatusRecord and
	 * ImageUploadService.SendRecords read.
	 */
	void controlFile(String content) throws IOException
	{
		Files.write(app.getFileStreamPath("Records.csv").toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	String records() throws IOException
	{
		return new String(Files.readAllBytes(app.getFileStreamPath("Records.csv").toPath()), StandardCharsets.UTF_8);
	}

	void wifi(boolean bWifi)
	{
		// Sets a connected active network of Wi-Fi or mobile type; with upload over WLAN only,
		// ImageUploadService.UploadAllowed refuses the mobile one.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, bWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** An account on the stand-in server, as its NewAccount.php keeps it. */
	String account(String cRecords) throws IOException
	{
		// nanoTime makes each name new, so accounts left in the directory by earlier runs don't
		// collide with this one.
		String cUser = "user" + System.nanoTime();
		File userDir = new File(STAND_IN_DATA, cUser);
		userDir.mkdirs();
		Files.write(new File(userDir, "Passwd").toPath(), "geheim123".getBytes(StandardCharsets.UTF_8));
		// With null no Records.csv is written, which gives an account without a control file.
		if (cRecords != null)
			Files.write(new File(userDir, "Records.csv").toPath(), cRecords.getBytes(StandardCharsets.UTF_8));
		return cUser;
	}

	/** MainActivity started as Android starts it; with credentials the test hands over the service's binder. */
	MainActivity start(String cUser, String cPassword, boolean bAskUser)
	{
		// Written before the activity is built, so its create path finds them; commit writes
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Username", cUser).putString("Password", cPassword)
				.putBoolean("bAskUserToCreateRecordsFile", bAskUser).commit();
		// An empty user name registers no service, so only the no-account path can run.
		if (cUser.length() > 0)
			serviceForBind();
		// setup runs create, start and resume, as Android does on launch.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// Records the results on their way to MainActivity.
		MainActivity.mServiceResultReceiver.setReceiver(new ImageUploadResultReceiver.Receiver()
		{
			public void onReceiveResult(int resultCode, Bundle resultData)
			{
				results.add(resultCode);
				// Passes each result on, so the activity still reacts to it after it is recorded.
				activity.onReceiveResult(resultCode, resultData);
			}
		});
		return activity;
	}

	/** The host's part of bindService: the service the app's bind reaches. */
	void serviceForBind()
	{
		// setupService creates the service and runs onCreate; onBind with an empty Intent finds no
		// receiverTag extra, so mResultReceiver stays null until SetResultReceiver sets one.
		service = Robolectric.setupService(ImageUploadService.class);
		// Registers this binder as the one a bindService to this component hands to its
		// connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageUploadService.class), service.onBind(new Intent()));
	}

	/** The ImageView at a phone's size, drawn once. */
	ImageView show(MainActivity activity)
	{
		ImageView view = (ImageView) activity.findViewById(R.id.imageview);
		// An exact 480 by 800 size, which the touch coordinates in the tests assume, for example
		// 780 for the bottom row and 240 for the middle.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		idle();
		return view;
	}

	void swipe(View view, int x1, int y1, int x2, int y2)
	{
		long now = SystemClock.uptimeMillis();
		// All three events carry the same time and go straight to onTouchEvent; equal start and
		// end points make a tap.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	void menu(MainActivity activity, int nOrder)
	{
		// A throwaway PopupMenu gives a Menu to inflate into, so items are chosen by their order
		// value without an action bar: 100 settings, 200 picture info, 300 new account, 900 about.
		PopupMenu popup = new PopupMenu(activity, null);
		activity.getMenuInflater().inflate(R.menu.activity_main, popup.getMenu());
		for (int i = 0; i < popup.getMenu().size(); i++)
		{
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getOrder() == nOrder)
				activity.onOptionsItemSelected(item);
		}
		idle();
	}

	String started(android.app.Activity activity)
	{
		// getNextStartedActivity removes the intent from the shadow's queue, so two calls in a row
		// see two different starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
	}

	/** The newest dialog shown with this title. */
	AlertDialog dialog(String cTitle)
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches from the end, so a title shown more than once yields its latest dialog.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i) instanceof AlertDialog && cTitle.equals(String.valueOf(shadowOf(dialogs.get(i)).getTitle())))
				return (AlertDialog) dialogs.get(i);
		fail("no dialog " + cTitle);
		return null;
	}

	String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	void click(AlertDialog dialog, int nWhich)
	{
		dialog.getButton(nWhich).performClick();
		idle();
	}

	void idle()
	{
		// Runs the main looper's tasks that are due, including results that PostingResultReceiver
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 20 seconds at the most. */
	void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Sleeps 50 ms, up to 400 times, and runs idle between sleeps, so results posted from
		// worker threads get handled; the last assert fails the test if the condition still does
		// not hold.
		for (int i = 0; i < 400 && !condition.call(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.call());
	}
}
