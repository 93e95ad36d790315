/*
 * Fills NewAccountActivity's form as a user would and checks the dialogs and the account that the
 * server request leaves behind. tap clears the shown dialogs before it presses the button, so
 * submit's waitFor ends only on a dialog from this press; the answer can arrive later, which is
 * why submit polls instead of running idle once. Created accounts are checked on disk under
 * STAND_IN_DATA and in the default SharedPreferences, where a successful form stores the new user
 * name and password.
 */
package de.lanraro.qpic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NewAccountTest extends AppTestBase
{
	/**
	 * Listed in the form's order; tap fills field i with the i-th value, so every call passes ten
	 * values.
	 */
	static final int[] FIELDS = { R.id.editFirstName, R.id.editSecondName, R.id.editStreet, R.id.editNr, R.id.editZip,
			R.id.editCity, R.id.editEmail, R.id.editUser, R.id.editPassword, R.id.editPasswordRepeat };

	NewAccountActivity form(MainActivity activity)
	{
		// Builds the form from the intent MainActivity started, which also takes that intent off
		// the shadow's queue.
		return Robolectric.buildActivity(NewAccountActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** Fills the form and presses "Konto anlegen". */
	void tap(NewAccountActivity form, String... cValues)
	{
		// Clears earlier dialogs so that waitFor and dialog see only the ones from this press.
		ShadowDialog.reset();
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) form.findViewById(FIELDS[i])).setText(cValues[i]);
		form.findViewById(R.id.buttonCreateAccount).performClick();
	}

	/** Fills the form and presses "Konto anlegen"; returns the message of the dialog that shows. */
	String submit(NewAccountActivity form, String cTitle, String... cValues) throws Exception
	{
		tap(form, cValues);
		waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
		return message(dialog(cTitle));
	}

	@Test
	public void newAccountIsCreatedOnTheStandIn() throws Exception
	{
		MainActivity activity = start("", "", false);
		menu(activity, 300);
		NewAccountActivity form = form(activity);
		// Only the postcode message appears, so a three-digit postcode counts as missing.
		assertEquals("Bitte geben sie eine Postleitzahl ein.\n", submit(form, "Eingabe unvollständig",
				"Anna", "Beispiel", "Weg", "1", "123", "Ort", "a@b.de", "anna", "geheim123", "geheim123"));

		// Made unique with nanoTime, so no earlier run has created this name.
		String cUser = "neu" + System.nanoTime();
		String[] cValues = { "Änne", "Beispiel", "Weg", "1", "12345", "Köln", "a@b.de", cUser, "geheim123", "geheim123" };
		// A second tap, with the user name changed while the first request runs, sends nothing.
		tap(form, cValues);
		((EditText) form.findViewById(R.id.editUser)).setText(cUser + "b");
		// This press comes while the first request is still open, and the assertions below require
		// that the changed name is never sent.
		form.findViewById(R.id.buttonCreateAccount).performClick();
		waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
		assertTrue(message(dialog("Account angelegt")).startsWith("Bitte beachten sie die Email"));
		assertFalse(new File(STAND_IN_DATA, cUser + "b").exists());
		// The account directory holds the password the form sent, read back as UTF-8.
		assertEquals("geheim123", new String(Files.readAllBytes(new File(STAND_IN_DATA, cUser + "/Passwd").toPath()), "UTF-8"));
		// Success also stores the new credentials in the default SharedPreferences.
		assertEquals(cUser, PreferenceManager.getDefaultSharedPreferences(app).getString("Username", ""));
		assertEquals("geheim123", PreferenceManager.getDefaultSharedPreferences(app).getString("Password", ""));

		menu(activity, 300);
		// The same values sent again are refused, because the name is already taken.
		assertEquals("Der Username " + cUser + " ist schon vergeben.\n", submit(form(activity), "Eingabe fehlerhaft", cValues));

		// The reply to a form the user has left shows no dialog; the account it made is kept.
		menu(activity, 300);
		form = form(activity);
		cValues[7] = cUser + "c";
		tap(form, cValues);
		// The form is finished right after the press; since no dialog is expected, waitFor watches
		// the preferences instead.
		form.finish();
		waitFor(() -> (cUser + "c").equals(PreferenceManager.getDefaultSharedPreferences(app).getString("Username", "")));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void userInputIsChecked() throws Exception
	{
		MainActivity activity = start("", "", false);
		menu(activity, 300);
		NewAccountActivity form = form(activity);
		assertEquals("Bitte geben sie einen Vornamen ein.\nBitte geben sie einen Nachnamen ein.\nBitte geben sie die Strasse ein.\n"
				+ "Bitte geben sie eine Postleitzahl ein.\nBitte geben sie den Ort ein.\nBitte geben sie eine gültige Email-Adresse ein.\n"
				+ "Bitte geben sie den gewünschten Usernamen ein.\nBitte geben sie ein Passwort mit mindestens 8 Zeichen ein.\n",
				submit(form, "Eingabe unvollständig", "", "", "", "", "", "", "", "", "", ""));
		// Each address breaks the check in a different way: nothing after the dot, a second @,
		// nothing before the @, a leading dot, no @ at all, or no dot after the @. The empty house
		// number raises no message.
		for (String cEmail : new String[] { "a@b.", "a@b.de@", "@b.de", ".a@b.de", "ab.de", "a@bde" })
			assertEquals(cEmail, "Bitte geben sie eine gültige Email-Adresse ein.\n", submit(form, "Eingabe unvollständig",
					"A", "B", "C", "", "1234", "D", cEmail, "anna", "geheim123", "geheim123"));
		// A seven-character password gives the length message, and the mismatch message for values
		// that differ only in case shows that the comparison is case-sensitive.
		assertEquals("Bitte geben sie ein Passwort mit mindestens 8 Zeichen ein.\nDas Passwort und die Wiederholung stimmen nicht überein.\n",
				submit(form, "Eingabe unvollständig", "A", "B", "C", "", "1234", "D", "a@b.de", "anna", "geheim1", "Geheim1"));
	}
}
