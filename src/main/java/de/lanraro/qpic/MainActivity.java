/*
 * Main screen of an image-upload app that keeps settings, the image list and index, the upload
 * error flag and password-check progress in static fields shared by every instance. onCreate
 * prepares a hidden thumbnail cache directory, loads preferences and binds ImageUploadService when
 * both credentials exist, or offers to create an account when both are empty. The service reports
 * back through ImageUploadResultReceiver into onReceiveResult, which toggles the spinner and error
 * flag and closes the password dialog. Returning from the settings or new-account screen reloads
 * preferences, binds if still unbound and starts a password check guarded by a ten-second timer.
 */
package de.lanraro.qpic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

public class MainActivity extends ActionBarActivity implements
		ImageUploadResultReceiver.Receiver {
	/**
	 * Points at the live instance from onCreate until onDestroy; savePref, DeleteCurrentImage and
	 * CloseCheckPasswordDialog use it as their Context, so it must be set when they run.
	 */
	static MainActivity main = null;

	static boolean bUploadWithWLANOnly = true;
	static boolean bUploadWithRoaming = false;
	static String Username = "";
	static String Password = "";
	static int nScreenWidth = 0;
	static int nScreenHeight = 0;
	/**
	 * Filled by loadPref from the string preference "Damping" and clamped to 2..20, default 6.
	 */
	static int nDamping = 6;
	static boolean bCreateRecordsFile = false;
	/**
	 * Read from preferences in loadPref and cleared again after the settings or new-account screen
	 * returns.
	 */
	static boolean bAskUser = false;
	static StatusRecord statusRecord;

	static boolean m_bUploadError = false;

	/**
	 * Set only by the timer's onFinish; it makes CloseCheckPasswordDialog set the error flag and
	 * add a quit button, and is reset after that dialog is shown.
	 */
	boolean bTimeoutPasswordCheck = false;

	static boolean m_bPasswordCheckIsRunning = false;
	/**
	 * Advanced by the password-check timer, 5 per 50 ms tick, wrapping from 105 back to 0, so it
	 * runs 5, 10 … 100, 0 about once per 1.05 s.
	 */
	static int m_nPasswordCheckPercentage = 0;

	/**
	 * -1 means no image selected; onResume resets it and DeleteCurrentImage can bring it back to
	 * -1 by deleting index 0.
	 */
	static int nCurrentImage = -1;
	static int nFileCount = 0;
	static File[] AllFilesList;
	static String mediaStorageDir = "";
	static File thumbnailsDir;

	static ImageUploadResultReceiver mServiceResultReceiver = null;

	/**
	 * Code 0 shows the spinner and clears the error; 1 clears it and hides the spinner; 2 sets the
	 * error and toasts "ErrorMessage" without touching the spinner; 3 only clears; 4 and 5 close
	 * the password dialog with the message, 5 also setting the error. Other codes are ignored.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		String error;
		switch (resultCode) {
		case 0:
			setSupportProgressBarIndeterminateVisibility(true);
			UploadError(false);
			break;
		case 1:
			UploadError(false);
			setSupportProgressBarIndeterminateVisibility(false);
			break;
		case 2:
			UploadError(true);
			error = resultData.getString("ErrorMessage");
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			break;

		case 3:
			UploadError(false);
			break;

		case 4:
			UploadError(false);
			error = resultData.getString("ErrorMessage");
			CloseCheckPasswordDialog(error);
			break;

		case 5:
			UploadError(true);
			error = resultData.getString("ErrorMessage");
			CloseCheckPasswordDialog(error);
			break;
		}
	}

	static ImageUploadService mService;
	/**
	 * mBound guards both the unbind in onDestroy and the re-bind in onActivityResult.
	 */
	static boolean mBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		main = this;

		mServiceResultReceiver = new ImageUploadResultReceiver(new Handler());

		// The DCIM path is handed to the service as its media root in every SetCredentials call.
		mediaStorageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath();

		// External cache is preferred, internal cache is the fallback; if mkdirs fails but the
		// directory exists afterwards it is kept, otherwise thumbnailsDir stays null.
		File thumbnailsBase = getExternalCacheDir();
		if (thumbnailsBase == null) {
			thumbnailsBase = getCacheDir();
		}
		if (thumbnailsBase != null) {
			thumbnailsDir = new File(thumbnailsBase, ".Thumbnails");
			if (!thumbnailsDir.exists()) {
				if (!thumbnailsDir.mkdirs()) {
					if (!thumbnailsDir.exists()) {
						Log.d("Thumb dir",
								"Couldn't create directory for thumbnails");
						thumbnailsDir = null;
					}
				}
			}
		}

		if (thumbnailsDir != null) {
			// Android media scanners skip directories holding a .nomedia file, so only its
			// presence matters, not the text written into it.
			File noMedia = new File(thumbnailsDir, ".nomedia");
			if (!noMedia.exists()) {
				try {
					FileOutputStream fOut = new FileOutputStream(noMedia);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					try {
						osw.write("Quick Picture thumbnails directory\n");
					} finally {
						osw.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Preferences must be loaded before the credential checks below.
		loadPref();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Binding needs both values; the dialog below needs both empty, so with only one set
		// neither happens and bAskUser is just cleared.
		if ((Username.length() > 0) && (Password.length() > 0)) {
			StartUploadService();
		}

		if ((Username.length() == 0) && (Password.length() == 0)) {
			// Keine Einstellungen, neuen Account anlegen?
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Kein Konto");
			builder.setMessage("In den Einstellungen ist weder ein Username noch ein Passwort hinterlegt.\nUm ein vorhandenes Konto nutzen zu können müssen diese Daten in den Einstellungen eingetragen werden.\n\nMöchten sie ein neues Konto anlegen?");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("Ja, bitte",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							StartNewAccountActivity();
						}
					});
			builder.setNegativeButton("Nein, hab schon",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							StartSettingsActivity();
						}
					});
			builder.show();
		} else {
			bAskUser = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press sends the task to the background instead of finishing, so the
		// activity and its service binding survive; repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				moveTaskToBack(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches the receiver that onDestroy detaches, and flags the image list for
		// reloading.
		mServiceResultReceiver.setReceiver(this);

		nCurrentImage = -1;
		bResume = true;
		bImageListChanged = true;
	}

	static boolean bImageListChanged = false;
	static boolean bResume = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are told apart by their order value: 100 settings, 200 image info, 300 new
		// account, 900 about. The checks are independent and the method always returns true.
		if (item.getOrder() == 100) {
			StartSettingsActivity();
		}
		if (item.getOrder() == 200) {
			// Bild-Info
			String cStatus;
			// With images, the dialog shows name, locale-formatted modification time, a one-based
			// position (index 4 of 12 shows "Bild 5 von 12") and the statusRecord counts for
			// levels 3, 2 and 1.
			if (AllFilesList != null) {
				Date lastModified = new Date(
						AllFilesList[nCurrentImage].lastModified());
				DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(getApplicationContext());
				cStatus = String.format("Datei: %s\n",
						AllFilesList[nCurrentImage].getName());
				cStatus = cStatus.concat(String.format("Vom: %s, %s\n",
						dateFormat.format(lastModified),
						timeFormat.format(lastModified)));
				cStatus = cStatus.concat(String.format("Bild %d von %d\n\n",
						nCurrentImage + 1, nFileCount));
				cStatus = cStatus.concat(String.format(
						"Bilder Stufe 3: %3d\n",
						statusRecord.nImageCount[3]));
				cStatus = cStatus.concat(String.format(
						"Bilder Stufe 2: %3d\n",
						statusRecord.nImageCount[2]));
				cStatus = cStatus.concat(String.format(
						"Bilder Stufe 1: %3d\n",
						statusRecord.nImageCount[1]));
			} else {
				cStatus = "Keine Bilder gefunden!\nBitte benutzen sie die Kamera-App um Fotos zu machen.";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Bild Informationen");
			builder.setMessage(cStatus);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setNegativeButton("OK", null);
			builder.show();
		}
		if (item.getOrder() == 300) {
			StartNewAccountActivity();
		}
		if (item.getOrder() == 900) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Über Quick-Picture");
			builder.setMessage("ImageViewer\nVersion 0.6\n\nCopyright 2015\nJan Beispiel\nQuick-Picture");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setNegativeButton("OK", null);
			builder.show();
		}
		return true;
	}

	private void StartSettingsActivity() {
		Intent SettingsIntent = new Intent(this,
				OldstyleUserSettingsActivity.class);
		// Request codes 1 (settings) and 2 (new account) are the ones onActivityResult checks to
		// clear bAskUser.
		startActivityForResult(SettingsIntent, 1);
	}

	/**
	 * If the in-app account screen cannot be resolved, the sign-up web page is opened instead; a
	 * toast reports when no browser exists either.
	 */
	private void StartNewAccountActivity() {
		boolean bSuccess = true;
		try {
			Intent NewAccountIntent = new Intent(this, NewAccountActivity.class);
			startActivityForResult(NewAccountIntent, 2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Konnte \"Neuer Benutzer\" Dialog nicht starten",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			bSuccess = false;
		}
		if (!bSuccess) {
			try {
				Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://lanraro-host.example/NewAccount.php"));
				startActivity(BrowserIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						this,
						"Kein Programm für diese Aufgabe installiert.\nBitte installieren sie einen Web-Browser",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code; loadPref also pushes fresh credentials to an already bound
		// service.
		loadPref();

		// Credentials entered after a start without them bind the service now, as onCreate does.
		if (!mBound && (Username.length() > 0) && (Password.length() > 0)) {
			StartUploadService();
		}

		// Binding is asynchronous, so right after a first bind mService is still null; then
		// onServiceConnected starts an upload and no password check runs here.
		if (mService != null) {
			bTimeoutPasswordCheck = false;

			m_bPasswordCheckIsRunning = true;
			m_nPasswordCheckPercentage = 0;
			// 10000 ms at 50 ms intervals gives about 200 ticks, each redrawing the image view
			// with the new percentage.
			new CountDownTimer(10000, 50) {
				public void onTick(long millisUntilFinished) {
					m_nPasswordCheckPercentage += 5;
					if (m_nPasswordCheckPercentage > 100) {
						m_nPasswordCheckPercentage = 0;
					}
					findViewById(R.id.imageview).postInvalidate();
				}

				public void onFinish() {
					// Results 4 and 5 clear the running flag first, so a timeout is only reported
					// if neither arrived within the ten seconds.
					if (m_bPasswordCheckIsRunning) {
						bTimeoutPasswordCheck = true;
						CloseCheckPasswordDialog("Timeout!\nKonnte Passwort nicht überprüfen");
					}
				}
			}.start();

			// The receiver and credentials must be set before StartCheckPassword so its result
			// reaches this activity with current data.
			mService.SetResultReceiver(mServiceResultReceiver);
			mService.SetCredentials(Username, Password, mediaStorageDir,
					bUploadWithWLANOnly, bUploadWithRoaming);
			mService.StartCheckPassword();
		}

		if ((requestCode == 1) || (requestCode == 2)) {
			bAskUser = false;
		}
	}

	/**
	 * Called for results 4 and 5 and on timeout; clearing the running flag first stops a later
	 * timer finish from reporting a timeout.
	 */
	void CloseCheckPasswordDialog(String cMessage) {
		m_bPasswordCheckIsRunning = false;
		if (bTimeoutPasswordCheck) {
			UploadError(true);
		}
		// Built on the static main, so the dialog needs a live activity; without one none shows.
		if (main == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setTitle("Passwort Prüfung");
		builder.setMessage(cMessage);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("OK", null);
		if (bTimeoutPasswordCheck) {
			builder.setNegativeButton("App beenden",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CloseApp();
						}
					});
		}
		builder.show();
		// Reset so a later result dialog does not carry the quit button.
		bTimeoutPasswordCheck = false;
	}

	void CloseApp() {
		// Ends the whole process at once, without the usual activity lifecycle callbacks.
		System.exit(0);
	}

	/**
	 * The positive button only sets bCreateRecordsFile; nothing in this class reads it.
	 */
	void AskUserToCreateRecords() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Steuerdatei fehlt");
		builder.setMessage("Die Steuerdatei in der sich die App den Status der Bilder merkt wurde nicht gefunden.\nWenn ein Konto angelegt wurde wird sie von da geholt.\nSoll jetzt trotzdem eine neue erzeugt werden?\nBesser erst ein Konto anlegen!");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("Neue Datei erzeugen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						bCreateRecordsFile = true;
					}
				});
		builder.setNegativeButton("Konto anlegen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						StartNewAccountActivity();
					}
				});
		builder.show();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ImageUploadService.LocalBinder binder = (ImageUploadService.LocalBinder) service;
			mService = binder.getService();
			// Every connection pushes the receiver and current settings and then starts an upload.
			if (mService != null) {
				mBound = true;
				mService.SetResultReceiver(mServiceResultReceiver);
				mService.SetCredentials(Username, Password, mediaStorageDir,
						bUploadWithWLANOnly, bUploadWithRoaming);
				mService.StartUpload();
			}
		}

		// The receiver is detached before the reference is dropped so no result reaches a stale
		// service link.
		public void onServiceDisconnected(ComponentName className) {
			mService.SetResultReceiver(null);
			mService = null;
			mBound = false;
		}
	};

	public void StartUploadService() {
		Intent bindIntent = new Intent(this, ImageUploadService.class);
		// ResultReceiver is Parcelable, so it also travels in the bind intent under "receiverTag";
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindIntent.putExtra("receiverTag", mServiceResultReceiver);
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		main = null;
		// Detaching stops service results from reaching the destroyed activity.
		mServiceResultReceiver.setReceiver(null);
		// Releases the binding made in onCreate; a new instance binds again.
		if (mBound) {
			unbindService(mConnection);
			mService = null;
			mBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Reads every setting with its default; a Damping of "abc" or "" gives 6, "1" becomes 2 and
	 * "25" becomes 20.
	 */
	private void loadPref() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		bUploadWithWLANOnly = sharedPreferences.getBoolean(
				"bUploadWithWLANOnly", true);
		bUploadWithRoaming = sharedPreferences.getBoolean("bUploadWithRoaming",
				false);
		Username = sharedPreferences.getString("Username", "");
		Password = sharedPreferences.getString("Password", "");
		nScreenWidth = sharedPreferences.getInt("ScreenWidth", 0);
		nScreenHeight = sharedPreferences.getInt("ScreenHeight", 0);
		bAskUser = sharedPreferences.getBoolean("bAskUserToCreateRecordsFile",
				false);

		String cDamping = sharedPreferences.getString("Damping", "6");
		if ((cDamping != null) && (cDamping.length() > 0)) {
			try {
				nDamping = Integer.valueOf(cDamping);
			} catch (NumberFormatException e) {
				nDamping = 6;
			}
		} else {
			nDamping = 6;
		}
		if (nDamping < 2) {
			nDamping = 2;
		}
		if (nDamping > 20) {
			nDamping = 20;
		}
		// Keeps a bound service in step with edited settings without waiting for a re-bind.
		if (mService != null) {
			mService.SetCredentials(Username, Password, mediaStorageDir,
					bUploadWithWLANOnly, bUploadWithRoaming);
		}
	}

	/**
	 * Writes only screen size and credentials, using main as the Context; commit writes
	 * synchronously.
	 */
	protected static void savePref() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(main);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ScreenWidth", nScreenWidth);
		editor.putInt("ScreenHeight", nScreenHeight);
		editor.putString("Username", Username);
		editor.putString("Password", Password);
		editor.commit();
	}

	public static void saveScreenSize(int nWidth, int nHeight) {
		boolean bSave = false;
		// Saves when either dimension differs; stored 1080x1920 with a call of 1920x1080 triggers
		// a write.
		if (nScreenHeight != nHeight) {
			bSave = true;
		}
		if (nScreenWidth != nWidth) {
			bSave = true;
		}
		if (bSave) {
			nScreenWidth = nWidth;
			nScreenHeight = nHeight;
			savePref();
		}
	}

	/**
	 * Stores the flag and requests a redraw of the image view; the return value is just the stored
	 * flag.
	 */
	public boolean UploadError(boolean bError) {
		m_bUploadError = bError;
		findViewById(R.id.imageview).postInvalidate();
		return m_bUploadError;
	}

	public static void DeleteCurrentImage() {
		// Records the image's status in statusRecord before any file is removed.
		statusRecord.RecordUserParams(AllFilesList[nCurrentImage], 0, 1);
		// The thumbnail name is built as LoadImage built it, with the context's ANDROID_ID prefix.
		String cThumbnail = Utilities.getFilename(
				AllFilesList[nCurrentImage], mediaStorageDir, main);
		File thumbnailFile = new File(thumbnailsDir, cThumbnail);
		// Deletion failures are only logged; the index still moves back and the list is flagged
		// for reloading.
		if (!thumbnailFile.delete()) {
			Log.d("DeleteCurrentImage", "Couldn't delete thumbnail file");
		}
		if (!AllFilesList[nCurrentImage].delete()) {
			Log.d("DeleteCurrentImage", "Couldn't delete current image");
		}
		bImageListChanged = true;
		nCurrentImage--;
	}

}
