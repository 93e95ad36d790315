/*
 * Checks browsing, rating and deleting pictures through gestures on the drawn 480 by 800
 * ImageView, and calls StatusRecord and Utilities directly. showThree makes three visible JPEGs
 * with distinct modification times, one with an upper-case extension and one in a subdirectory,
 * plus a picture in a hidden directory and a text file, which are not among those shown. Ratings
 * are read back from Records.csv, whose lines hold the key, the upload time, the rating and the
 * print count. The bracket in the title counts pictures at levels 1, 2 and 3.
 */
package de.lanraro.qpic;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

public class PicturesTest extends AppTestBase
{
	/**
	 * Base modification time; the offsets fix the newest-first order b.jpg, c.JPG, a.jpg among the
	 * shown pictures.
	 */
	static final long T = 1000000000000L;

	ImageView showThree(MainActivity activity) throws Exception
	{
		jpeg("a.jpg", T);
		jpeg("Camera/b.jpg", T + 3000);
		jpeg("c.JPG", T + 2000);
		// The newest file of all, but it sits in a hidden directory and is not among the three
		// shown.
		jpeg(".hidden/d.jpg", T + 5000);
		new File(dcim, "notes.txt").createNewFile();
		new File(dcim, "notes.txt").setLastModified(T + 4000);
		return show(activity);
	}

	String current()
	{
		// Reads the static list, so it is valid only after show has filled it.
		return MainActivity.AllFilesList[MainActivity.nCurrentImage].getName();
	}

	String title(MainActivity activity)
	{
		return activity.getSupportActionBar().getTitle().toString();
	}

	@Test
	public void browseNewestFirstWithSwipes() throws Exception
	{
		// a.jpg is rated 3 and c.JPG is rated 2; the keys match what Utilities.getFilename returns
		// with a context, as the last test shows.
		controlFile("QPic control file\nnull_a.jpg;;3;1;\nnull_c.JPG;;2;1;\n");
		MainActivity activity = start("", "", false);
		ImageView view = showThree(activity);
		assertEquals("b.jpg", current());
		// b.jpg has no entry, c.JPG is at level 2 and a.jpg at level 3, which gives (0, 1, 1).
		assertEquals("Bild 1 von 3 (0, 1, 1)", title(activity));
		// A 300-pixel swipe to the left shows the next older picture, and one to the right goes
		// back.
		swipe(view, 400, 300, 100, 300);
		assertEquals("c.JPG", current());
		assertTrue(title(activity).startsWith("Bild 2 von 3"));
		swipe(view, 400, 300, 100, 300);
		assertEquals("a.jpg", current());
		swipe(view, 100, 300, 400, 300);
		assertEquals("c.JPG", current());
		// A 50-pixel move does not change the picture.
		swipe(view, 200, 300, 150, 300);
		assertEquals("c.JPG", current());
		// Drawing creates thumbnails, named with the same keys, in a directory marked with
		// .nomedia.
		assertTrue(new File(MainActivity.thumbnailsDir, ".nomedia").exists());
		assertTrue(new File(MainActivity.thumbnailsDir, "null_Camera_b.jpg").exists());
	}

	@Test
	public void touchWithoutPicturesTellsThereAreNone() throws Exception
	{
		MainActivity activity = start("", "", false);
		ImageView view = show(activity);
		swipe(view, 200, 300, 200, 300);
		assertTrue(message(dialog("Bild Informationen")).startsWith("Keine Bilder gefunden!"));

		// A single picture that can't be decoded leaves none to show.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		new File(dcim, "kaputt.jpg").createNewFile();
		show(start("", "", false));
		// The undecodable file is dropped from the count, and no picture is current, which shows
		// as index -1.
		assertEquals(0, MainActivity.nFileCount);
		assertEquals(-1, MainActivity.nCurrentImage);
	}

	@Test
	public void rateByTapAndSwipeDown() throws Exception
	{
		// A control file with only its header, so every picture starts without an entry.
		controlFile("QPic control file\n");
		MainActivity activity = start("", "", false);
		ImageView view = showThree(activity);
		// Taps on the bottom row at y 780: the right one records 3, the middle 2, the left 1, and
		// a second left tap 0.
		swipe(view, 400, 780, 400, 780);
		assertTrue(records().contains("\nnull_Camera_b.jpg;;3;1;\n"));
		swipe(view, 240, 780, 240, 780);
		assertTrue(records().contains("\nnull_Camera_b.jpg;;2;1;\n"));
		swipe(view, 50, 780, 50, 780);
		assertTrue(records().contains("\nnull_Camera_b.jpg;;1;1;\n"));
		swipe(view, 50, 780, 50, 780);
		assertTrue(records().contains("\nnull_Camera_b.jpg;;0;1;\n"));
		swipe(view, 400, 780, 400, 780);
		// A downward swipe after a right tap leaves the recorded rating at 0.
		swipe(view, 240, 100, 240, 700);
		assertTrue(records().contains("\nnull_Camera_b.jpg;;0;1;\n"));
		swipe(view, 50, 780, 50, 780);
		swipe(view, 400, 300, 100, 300);
		// After the swipe c.JPG is shown, and the bracket holds b.jpg at level 1 after the last
		// left tap.
		assertEquals("Bild 2 von 3 (1, 0, 0)", title(activity));
		swipe(view, 400, 780, 400, 780);
		menu(activity, 200);
		assertTrue(message(dialog("Bild Informationen")).contains("Bilder Stufe 1:   1\n"));
	}

	@Test
	public void swipeUpDeletesPictureAfterAsking() throws Exception
	{
		controlFile("QPic control file\n");
		MainActivity activity = start("", "", false);
		ImageView view = showThree(activity);
		// Index 0 is the newest picture, b.jpg, once show has filled the list.
		File picture = MainActivity.AllFilesList[0];
		File thumbnail = new File(MainActivity.thumbnailsDir, "null_Camera_b.jpg");
		// An upward swipe asks before deleting, and the negative button keeps the file.
		swipe(view, 240, 700, 240, 100);
		click(dialog("Bild löschen"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(picture.exists());
		swipe(view, 240, 700, 240, 100);
		assertEquals("Bild: b.jpg", message(dialog("Bild löschen")));
		// The positive button removes the picture and its thumbnail, leaves its entry at rating 0,
		// and shows the next older picture with the count down to 2.
		click(dialog("Bild löschen"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(picture.exists());
		assertFalse(thumbnail.exists());
		assertTrue(records().contains("\nnull_Camera_b.jpg;;0;1;\n"));
		assertEquals("c.JPG", current());
		assertEquals(2, MainActivity.nFileCount);
	}

	@Test
	public void missingControlFileIsMadeOnRequest() throws Exception
	{
		// With bAskUser true and no Records.csv, the activity asks whether to create the control
		// file.
		MainActivity activity = start("", "", true);
		ImageView view = showThree(activity);
		// The negative button opens the new-account form and creates no file.
		click(dialog("Steuerdatei fehlt"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".NewAccountActivity", started(activity));
		assertFalse(app.getFileStreamPath("Records.csv").exists());
		// dialog returns the newest one with this title; the positive button allows creation, so
		// the first rating writes the header and a single entry.
		click(dialog("Steuerdatei fehlt"), DialogInterface.BUTTON_POSITIVE);
		swipe(view, 400, 780, 400, 780);
		assertEquals("QPic control file\nnull_Camera_b.jpg;;3;1;\n", records());
	}

	@Test
	public void statusRecordKeepsUploadsAndRatings() throws Exception
	{
		// With bCreateRecordsFile set, StatusRecord works without an existing Records.csv; the end
		// of the test shows the other case.
		MainActivity.bCreateRecordsFile = true;
		StatusRecord record = new StatusRecord(app, dcim.getPath());
		File a = jpeg("a.jpg", T);
		File b = jpeg("Camera/b.jpg", T);
		assertTrue(record.UploadNecessary(a));
		// A directory needs no upload.
		assertFalse(record.UploadNecessary(dcim));
		record.RecordUserParams(a, 3, 1);
		record.RecordUpload(a);
		record.RecordUpload(b);
		record.RecordUserParams(b, 2, 1);
		// RecordUpload stores the modification time T in the second field, and RecordUserParams
		// fills the third and fourth fields; entries stay in the order they were first made.
		assertEquals("QPic control file\nnull_a.jpg;" + T + ";3;1;\nnull_Camera_b.jpg;" + T + ";2;1;\n", records());
		assertFalse(record.UploadNecessary(a));
		// A modification time newer than the recorded one makes the picture due again.
		b.setLastModified(T + 1000);
		assertTrue(record.UploadNecessary(b));
		ImageData data = record.ReadUserParams(b);
		assertEquals(2, data.nQuality);
		assertEquals(1, data.nPrintCount);
		// Overwriting the file replaces all entries: a.jpg now has no recorded time and is due
		// again, and the malformed ratings feed nImageCount below.
		controlFile("QPic control file\nnull_a.jpg;;;;\nnull_b.jpg;5;1;0;\nnull_c.jpg;;3;1;\nnull_d.jpg;;-1;0;\n");
		assertTrue(record.UploadNecessary(a));
		// A picture without an entry reads as rating 1 and one print.
		data = record.ReadUserParams(new File(dcim, "x.jpg"));
		assertEquals(1, data.nQuality);
		assertEquals(1, data.nPrintCount);
		// These are the counts StatusRecord derives from the four entries written above, the empty
		// and the negative rating included.
		assertArrayEquals(new int[] { 4, 2, 0, 1 }, record.nImageCount);
		app.getFileStreamPath("Records.csv").delete();
		MainActivity.bCreateRecordsFile = false;
		// With the file gone and creation off, nothing is due.
		assertFalse(record.UploadNecessary(a));
	}

	@Test
	public void utilitiesListPicturesAndBuildKeys() throws Exception
	{
		File a = jpeg("a.jpg", T);
		File b = jpeg("Camera/b.jpg", T);
		jpeg(".hidden/d.jpg", T);
		List<File> files = Arrays.asList(Utilities.listFilesRecursive(dcim));
		// The list has both pictures and both subdirectories, including the hidden one, but not
		// d.jpg, so the listing does not descend into the hidden directory.
		assertEquals(4, files.size());
		assertTrue(files.containsAll(Arrays.asList(a, b, b.getParentFile(), new File(dcim, ".hidden"))));
		// A directory that doesn't exist gives null, not an empty array.
		assertNull(Utilities.listFilesRecursive(new File(dcim, "none")));
		// Without a context the key is the path relative to the root, with / replaced by _; with a
		// context, null_ is put in front.
		assertEquals("Camera_b.jpg", Utilities.getFilename(b, dcim.getPath(), null));
		assertEquals("null_Camera_b.jpg", Utilities.getFilename(b, dcim.getPath(), app));
	}
}
