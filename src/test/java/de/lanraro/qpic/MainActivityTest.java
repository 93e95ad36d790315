/*
 * Drives MainActivity through launch, menu, the back key and the settings screen, each test
 * starting from the statics that AppTestBase resets. Outcomes are read from started intents, shown
 * dialogs and MainActivity's static fields. Settings reach the activity by writing the default
 * SharedPreferences and handing back a result, as the settings screen would on return.
 */
package de.lanraro.qpic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase
{
	@Test
	public void startWithoutAccountAsksForOne()
	{
		// An empty user name makes the activity ask for an account: the positive button opens the
		// new-account form and the negative button opens settings.
		MainActivity activity = start("", "", false);
		click(dialog("Kein Konto"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(".NewAccountActivity", started(activity));
		// A second start gives a fresh dialog to answer with the other button.
		activity = start("", "", false);
		click(dialog("Kein Konto"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".OldstyleUserSettingsActivity", started(activity));
	}

	@Test
	public void startWithAccountShowsPicturesAndBindsService()
	{
		MainActivity activity = start("anna", "geheim123", false);
		assertTrue(activity.findViewById(R.id.imageview).isShown());
		// With credentials, start registered the service, so the bind connects to exactly that
		// instance.
		assertTrue(MainActivity.mBound);
		assertSame(service, MainActivity.mService);
		// Destroying the activity must unbind, leaving no connection open.
		controller.destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void menuOpensSettingsNewAccountAndAbout()
	{
		MainActivity activity = start("anna", "geheim123", false);
		menu(activity, 100);
		assertEquals(".OldstyleUserSettingsActivity", started(activity));
		menu(activity, 300);
		assertEquals(".NewAccountActivity", started(activity));
		menu(activity, 900);
		assertTrue(message(dialog("Über Quick-Picture")).startsWith("ImageViewer\nVersion 0.6"));
	}

	@Test
	public void pictureInfoTellsPictureAndCounts() throws Exception
	{
		MainActivity activity = start("", "", false);
		menu(activity, 200);
		assertTrue(message(dialog("Bild Informationen")).startsWith("Keine Bilder gefunden!"));

		// Two pictures plus a directory and a PNG, which the count must skip; in the control file
		// only a.jpg has an entry, with rating 3.
		jpeg("a.jpg", 1000000000000L);
		jpeg("b.jpg", 1100000000000L);
		new File(dcim, "100ANDRO").mkdirs();
		Files.write(new File(dcim, "Screenshot.png").toPath(), new byte[] { 1, 2, 3 });
		controlFile("QPic control file\nnull_a.jpg;;3;1;\n");
		activity = start("", "", false);
		show(activity);
		menu(activity, 200);
		String cInfo = message(dialog("Bild Informationen"));
		assertTrue(cInfo, cInfo.startsWith("Datei: b.jpg\nVom: "));
		// The level counts come from the control file's entries only, so b.jpg, which has no
		// entry, adds to none of them, and the picture count gives 2.
		assertTrue(cInfo, cInfo.contains("Bild 1 von 2\n\nBilder Stufe 3:   1\nBilder Stufe 2:   0\nBilder Stufe 1:   0"));
	}

	@Test
	public void backKeySendsAppToBackground()
	{
		MainActivity activity = start("anna", "geheim123", false);
		// The back key is consumed, and the task moves back without the activity finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void settingsAreStoredAndReadBack()
	{
		MainActivity activity = start("", "", false);
		menu(activity, 100);
		// The intent started for a result, handed to the settings screen so that it edits the same
		// default SharedPreferences.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		OldstyleUserSettingsActivity settings = Robolectric.buildActivity(OldstyleUserSettingsActivity.class, intent).setup().get();
		((EditTextPreference) settings.findPreference("Username")).setText("berta");
		((EditTextPreference) settings.findPreference("Password")).setText("geheim456");
		((EditTextPreference) settings.findPreference("Damping")).setText("9");
		// Registered before the result comes back, because returning with credentials binds the
		// service.
		serviceForBind();
		// The activity rereads the preferences when the settings screen returns, here with result
		// code 0.
		shadowOf(activity).receiveResult(intent, 0, null);
		assertEquals("berta", MainActivity.Username);
		assertEquals("geheim456", MainActivity.Password);
		assertEquals(9, MainActivity.nDamping);
		// The credentials just entered bind the upload service.
		idle();
		assertSame(service, MainActivity.mService);
	}

	@Test
	public void dampingIsClampedToTwoToTwenty()
	{
		MainActivity activity = start("", "", false);
		String[] cDamping = { "50", "1", "", "x" };
		// Above 20 is clamped to 20 and below 2 to 2, while empty or non-numeric text falls back
		// to 6.
		int[] nExpected = { 20, 2, 6, 6 };
		for (int i = 0; i < cDamping.length; i++)
		{
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Damping", cDamping[i]).commit();
			menu(activity, 100);
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
			// The input string is the assertion message, so a failure names its case.
			assertEquals(cDamping[i], nExpected[i], MainActivity.nDamping);
		}
	}
}
