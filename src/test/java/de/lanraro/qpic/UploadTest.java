/*
 * Robolectric tests of the picture upload, run against the HTTPS server whose per-user data folder
 * they inspect. Each test builds an account, a control file and JPEGs through inherited helpers,
 * starts MainActivity with credentials, and then polls with waitFor until files or flags show the
 * outcome. Shared state runs through static flags of MainActivity and fields of the inherited
 * service, which the tests both read and set. Pictures land under keys made from their path below
 * the picture folder, so Camera/b.jpg becomes null_Camera_b.jpg.
 */
package de.lanraro.qpic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UploadTest extends AppTestBase
{
	/**
	 * Base time passed to jpeg; the offsets of 1000 keep each picture's value distinct, and the
	 * value reappears verbatim as the second field of its record line.
	 */
	static final long T = 1000000000000L;

	static byte[] read(File file) throws Exception
	{
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * commit writes synchronously, so the new password is stored before menu item 100 runs. The
	 * activity that item starts is then handed back with result code 0 and null data.
	 */
	void returnFromSettings(MainActivity activity, String cPassword)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Password", cPassword).commit();
		menu(activity, 100);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
	}

	@Test
	public void picturesAreUploadedOnceAndNewOnesFollow() throws Exception
	{
		String cUser = account(null);
		final File userDir = new File(STAND_IN_DATA, cUser);
		controlFile("QPic control file\n");
		File a = jpeg("a.jpg", T);
		File b = jpeg("Camera/b.jpg", T + 1000);
		wifi(true);
		start(cUser, "geheim123", false);
		// The control file reaching the account is taken as the end of the round; the picture
		// checks below rely on it arriving after both pictures.
		waitFor(() -> new File(userDir, "Records.csv").exists());
		assertArrayEquals(read(a), read(new File(userDir, "pictures/null_a.jpg")));
		assertArrayEquals(read(b), read(new File(userDir, "pictures/null_Camera_b.jpg")));
		// The header line stays first, then one line per picture: key, time and three empty
		// fields.
		assertEquals("QPic control file\nnull_a.jpg;" + T + ";;;\nnull_Camera_b.jpg;" + (T + 1000) + ";;;\n", records());
		assertArrayEquals(read(app.getFileStreamPath("Records.csv")), read(new File(userDir, "Records.csv")));

		// With both server copies removed, a new round sends back only the control file, so a
		// picture already recorded is not uploaded a second time.
		new File(userDir, "Records.csv").delete();
		new File(userDir, "pictures/null_a.jpg").delete();
		service.StartUpload();
		waitFor(() -> new File(userDir, "Records.csv").exists());
		assertFalse(new File(userDir, "pictures/null_a.jpg").exists());

		// Created outside dcim and then moved in, so c.jpg appears there whole; no StartUpload
		// call follows, so its upload must start without one.
		File c = jpeg("../c.jpg", T + 2000);
		Files.move(c.toPath(), new File(dcim, "c.jpg").toPath());
		waitFor(() -> new File(userDir, "pictures/null_c.jpg").exists() && records().contains("null_c.jpg;" + (T + 2000)));
		assertArrayEquals(read(new File(dcim, "c.jpg")), read(new File(userDir, "pictures/null_c.jpg")));

		// Deleting the local file keeps the record's key and time but sets its next two fields to
		// -1 and 0.
		b.delete();
		waitFor(() -> records().contains("\nnull_Camera_b.jpg;" + (T + 1000) + ";-1;0;\n"));
	}

	@Test
	public void uploadFollowsTheNetworkRules() throws Exception
	{
		String cUser = account(null);
		controlFile("QPic control file\n");
		jpeg("a.jpg", T);
		start(cUser, "geheim123", false);
		ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
		// With no active network, or with a network that is not wifi under the flags given to
		// start, uploads are refused.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		assertFalse(service.UploadAllowed());
		wifi(false);
		assertFalse(service.UploadAllowed());
		service.StartUpload();
		waitFor(() -> !service.mbUploadIsRunning);
		// A refused round leaves no pictures folder on the server.
		assertFalse(new File(STAND_IN_DATA, cUser + "/pictures").exists());
		service.SetCredentials(cUser, "geheim123", dcim.getPath(), false, false);
		assertTrue(service.UploadAllowed());
		NetworkInfo roaming = connectivityManager.getActiveNetworkInfo();
		// Marks the active network as roaming through reflection; only SetCredentials with the
		// last flag true accepts it again.
		ReflectionHelpers.callInstanceMethod(roaming, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		assertFalse(service.UploadAllowed());
		service.SetCredentials(cUser, "geheim123", dcim.getPath(), false, true);
		assertTrue(service.UploadAllowed());
	}

	@Test
	public void refusedUploadReportsError() throws Exception
	{
		String cUser = account(null);
		controlFile("QPic control file\n");
		jpeg("a.jpg", T);
		wifi(true);
		start(cUser, "falsch123", false);
		waitFor(() -> MainActivity.m_bUploadError);
		// The server's refusal is shown with "Upload fehlgeschlagen: " in front, and no picture
		// line is added to the records.
		assertEquals("Upload fehlgeschlagen: Falsches Passwort für " + cUser, ShadowToast.getTextOfLatestToast());
		assertEquals("QPic control file\n", records());
	}

	@Test
	public void passwordIsCheckedOnReturnFromSettings() throws Exception
	{
		String cUser = account(null);
		controlFile("QPic control file\n");
		jpeg("a.jpg", T);
		MainActivity activity = start(cUser, "alt", false);
		ImageView view = show(activity);
		returnFromSettings(activity, "geheim123");
		assertTrue(MainActivity.m_bPasswordCheckIsRunning);
		// Drawn before the looper idles again, so the check's answer can't end it first.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The last rectangle drawn is the red band, with its top at 720 of the 800-pixel height
		// and a width of 144 of the 480 pixels.
		ShadowCanvas.RectPaintHistoryEvent band = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLastDrawnRect();
		assertEquals(Color.RED, band.paint.getColor());
		assertEquals(720, band.top, 0);
		assertEquals(144, band.rect.width(), 0);
		waitFor(() -> !MainActivity.m_bPasswordCheckIsRunning);
		assertEquals("Das Passwort ist korrekt.", message(dialog("Passwort Prüfung")));
		assertFalse(MainActivity.m_bUploadError);

		// A wrong password sets the error flag, and the dialog shows the server's answer.
		returnFromSettings(activity, "falsch123");
		waitFor(() -> !MainActivity.m_bPasswordCheckIsRunning);
		assertEquals("Falsches Passwort für " + cUser, message(dialog("Passwort Prüfung")));
		assertTrue(MainActivity.m_bUploadError);
	}

	@Test
	public void passwordCheckWithoutAnswerTimesOut() throws Exception
	{
		MainActivity activity = start(account(null), "geheim123", false);
		// The service is marked as already checking before the return from settings; the
		// assertions below show the check then ending only by the timer.
		service.mbCheckIsRunning = true;
		// Lets idleFor drive a real countdown. The finally block clears the property so later
		// tests do not inherit it.
		System.setProperty("robolectric.useRealCountDownTimer", "true");
		try
		{
			returnFromSettings(activity, "geheim123");
			// The timeout lies between 9 and 11 seconds of main-looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
			assertTrue(MainActivity.m_bPasswordCheckIsRunning);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		} finally
		{
			System.clearProperty("robolectric.useRealCountDownTimer");
		}
		assertEquals("Timeout!\nKonnte Passwort nicht überprüfen", message(dialog("Passwort Prüfung")));
		assertEquals("App beenden", dialog("Passwort Prüfung").getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertTrue(MainActivity.m_bUploadError);
	}

	@Test
	public void newInstallFetchesControlFileFromAccount() throws Exception
	{
		// The account's control file has empty time fields for both pictures.
		String cUser = account("QPic control file\nnull_a.jpg;;3;1;\nnull_Camera_b.jpg;;2;1;\n");
		jpeg("a.jpg", T);
		jpeg("Camera/b.jpg", T + 1000);
		wifi(true);
		MainActivity activity = start(cUser, "geheim123", false);
		waitFor(() -> app.getFileStreamPath("Records.csv").exists() && records().contains("null_Camera_b.jpg;" + (T + 1000)));
		// Times are taken from the local files, while the other fields come from the downloaded
		// file, which is kept as it arrived.
		assertEquals("QPic control file\nnull_a.jpg;" + T + ";3;1;\nnull_Camera_b.jpg;" + (T + 1000) + ";2;1;\n", records());
		assertEquals("QPic control file\nnull_a.jpg;;3;1;\nnull_Camera_b.jpg;;2;1;\n", new String(read(app.getFileStreamPath("RecordsDownload.csv")), "UTF-8"));
		show(activity);
		assertEquals("Bild 1 von 2 (0, 1, 1)", activity.getSupportActionBar().getTitle().toString());
	}
}
