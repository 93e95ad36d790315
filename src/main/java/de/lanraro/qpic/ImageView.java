/*
 * Shows the JPEG photos of a media folder one at a time, newest first, above a control strip
 * holding three circles for a 0 to 3 score. GetImageList builds the shared file list. ShowImage
 * rotates the static current, next and previous bitmaps and starts a thread that prefetches the
 * neighbour through LoadImage; it waits on two ready flags before it touches the slots again.
 * onDraw paints the current bitmap shifted by the drag, plus any neighbour sliding in, and pages
 * once a shift reaches a full width. onTouchEvent maps gestures to paging, deletion and scores,
 * and StartTimer continues a fling in 50 ms ticks.
 */
package de.lanraro.qpic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class ImageView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Static, so every instance shares one set of slots. ShowImage rotates them on paging: moving
     * forward turns current into previous and next into current. A loader thread then refills the
     * freed neighbour slot.
     */
    private static Bitmap current_image = null;
    private static Bitmap next_image = null;
    private static Bitmap previous_image = null;
    /**
     * Background colour components. ShowImage copies them from the pixel at (0,0) of each newly
     * shown image, so the area around a smaller picture is filled with that corner's colour. They
     * are white until then.
     */
    private int redBack;
    private int greenBack;
    private int blueBack;

    /**
     * Indices into MainActivity.AllFilesList of the prefetched neighbours. After a slot is
     * consumed, ShowImage parks them at AllFilesList.length and -1, values that no file index
     * takes.
     */
    int nNextImage       = 0;
    int nPreviousImage   = 0;
    /**
     * Cleared just before a loader thread starts and set again once it has stored its bitmap.
     * ShowImage polls both before touching the slots.
     */
    boolean bNextIsReady = true;
    boolean bPreviousIsReady = true;
    /**
     * Inclusive index window that LoadImage(Order) may step through. GetImageList opens it to the
     * whole JPEG list. A file that fails to decode at either end narrows it by one and lowers
     * nFileCount.
     */
    int nMinIndex        = 0;
    int nMaxIndex        = 0;
    // Startpunkt der Berührung
    private int startX;
    private int startY;
    // Aktuelle Verschiebung des Bildes
    int nTouchShiftX   = 0;
    int nTouchShiftY   = 0;
    // Bild wurde während der Berührung verschoben
    boolean bImageMoved = false;
    // Geschwindigkeit der Verschiebung in Pixel pro Millisekunde (zum Auslaufen)
    double fSpeed = 0.0;
    /**
     * StartTimer switches from its fast to its slow phase once the absolute speed drops to this
     * value. onTouchEvent starts a fling only above this value times MainActivity.nDamping.
     */
    double fMinSpeed = 1.0;     // Mindestgeschwindigkeit
    /**
     * Set once per fling by StartTimer. While it is set, the fast phase brakes harder and stops at
     * zero shift, and the slow phase no longer flips the direction.
     */
    boolean bReversed = false;  // Nachdem Foto Rücksprung gemacht hat
    // Position für Darstellung des Bildes
    private int xOffset;
    private int yOffset;
    // Zeit bei der Berührung
    long nLastTime;
    int nLastX;
    // Screen Größe
    private  int cxScreen;
    private  int cyScreen;
    /**
     * Set by ShowImage for each new current image. onDraw then recomputes the layout, downsizes
     * the bitmap once and clears the flag.
     */
    private  boolean firstDraw;
    // Aktuelle Qualität
    int nQPoints     = 1;
    // Qualitätssterne
    int nStarXOffset;
    int nStarYOffset;
    int nStarInnerRadius;
    int nStarOuterRadius;

    // Grenze Control Zone oben unten
    int nControlAreaTop;
    int nControlAreaBottom;
    int nControlAreaWidth;

    /**
     * Each is reset and re-translated on every draw, for the current, next and previous bitmap.
     */
    Matrix matrix = new Matrix();
    Matrix matrixNext = new Matrix();
    Matrix matrixPrev = new Matrix();

    /**
     * Overwritten by each LoadImage(File) call, including the calls made on loader threads.
     */
    String cFilename;

    public ImageView(Context context) {
        super(context);
        init();
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Four paints: black fill for the filled circles, black outline for the empty ones, and
        // white and red for the control strip.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(3);
        paintStroke.setColor(Color.BLACK);
        paintStroke.setTextSize(40);
        paintWhite.setStyle(Paint.Style.FILL);
        paintWhite.setStrokeWidth(3);
        paintWhite.setColor(Color.WHITE);
        paintWhite.setTextSize(40);
        paintRed.setStyle(Paint.Style.FILL);
        paintRed.setStrokeWidth(3);
        paintRed.setColor(Color.RED);
        paintRed.setTextSize(40);

        if (cxScreen > 0) {
            fMinSpeed = cxScreen / 1000.0;
        }

        if (MainActivity.main != null) {

            if (MainActivity.thumbnailsDir != null) {
                // A status record is created only when a thumbnail folder is known. ShowImage and
                // onTouchEvent read and write scores through it.
                MainActivity.statusRecord = new StatusRecord(MainActivity.main.getApplicationContext(), MainActivity.mediaStorageDir);
            }
            // With -1, the first LoadImage(Order.CURRENT) steps to index 0, the newest picture.
            MainActivity.nCurrentImage = -1;
        }
        redBack = 255;
        greenBack = 255;
        blueBack = 255;
    }

    void GetImageList()
    {
        // The flag is cleared before the rebuild, so a change reported while the list is being
        // rebuilt triggers another rebuild on the next ShowImage.
        MainActivity.bImageListChanged = false;
        File directory = new File(MainActivity.mediaStorageDir);

        MainActivity.AllFilesList = Utilities.listFilesRecursive(directory);
        // An empty directory counts as no pictures, like one that can't be listed.
        if (MainActivity.AllFilesList != null && MainActivity.AllFilesList.length == 0)
            MainActivity.AllFilesList = null;
        if (MainActivity.AllFilesList != null)
        {
            // Newest first: the comparator orders by lastModified descending, so index 0 is the
            // most recent file.
            Arrays.sort(MainActivity.AllFilesList, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            MainActivity.nFileCount = MainActivity.AllFilesList.length;
            // Used to refill the tail slots freed by the compaction below. Since it is the oldest
            // entry, its copies land behind the newer files when the array is sorted again.
            File oldestFileInList = MainActivity.AllFilesList[MainActivity.nFileCount-1];

           // Nur JPG Bilder
           for (int i=0; i<MainActivity.nFileCount; i++)
           {
               // Compacts in place: a directory or non-.jpg entry is replaced by the last
               // still-counted entry, and i steps back so that entry is checked too. Example with
               // [a.jpg, b.txt, c.jpg, d.png]: b.txt is replaced by d.png, which is then replaced
               // by c.jpg. That leaves [a.jpg, c.jpg, d.png, d.png] with nFileCount 2.
               if (MainActivity.AllFilesList[i].isDirectory()
					|| !MainActivity.AllFilesList[i].getName().toLowerCase().endsWith(".jpg")) {
                   MainActivity.nFileCount--;
                   // When the last counted entry is rejected, nothing is left to move in, so the
                   // loop stops and the empty case below takes over.
                   if (MainActivity.nFileCount == 0) {
					   break;
                   }
                   MainActivity.AllFilesList[i] = MainActivity.AllFilesList[MainActivity.nFileCount];
                   MainActivity.AllFilesList[MainActivity.nFileCount] = oldestFileInList;
				   i--;
               }

           }
           if (MainActivity.nFileCount == 0)
           {
               nMinIndex = 0;
               MainActivity.AllFilesList = null;
               return;
           }
            // The swaps above break the date order of the kept entries, so the whole array is
            // sorted again. The kept JPEGs then fill indices 0 to nFileCount-1, the range that
            // LoadImage walks.
            Arrays.sort(MainActivity.AllFilesList, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });


           nMinIndex = 0;
           nMaxIndex = MainActivity.nFileCount - 1;
        }
        else
        {
            // Unreadable or empty folder: AllFilesList stays null, and onTouchEvent answers that
            // with the no-pictures dialog.
            MainActivity.nFileCount = 0;
            nMinIndex = 0;
            nMaxIndex = 0;
        }
    }

    // Nächstes oder vorheriges Bild anzeigen
    void ShowImage(boolean bIncrease)
    {
        // Blocks the caller in 100 ms steps until both prefetch threads have stored their bitmap,
        // so neither the list rebuild nor the swap below meets a slot a loader thread is still
        // filling.
        while(!bNextIsReady || !bPreviousIsReady )
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A changed list invalidates every slot, because their indices no longer match.
        // LoadImage(Order.CURRENT) then reloads, starting one past the old nCurrentImage.
        if (MainActivity.bImageListChanged)
        {
            GetImageList();
            next_image = null;
            previous_image = null;
            current_image = null;
        }
        if (bIncrease)
        {
            // Paging only rotates when the neighbour has been prefetched. At the end of the list
            // the slot stays null and the current image remains.
            if (next_image != null) {
                previous_image = current_image;
                current_image = next_image;
                next_image = null;
                // The index bookkeeping mirrors the bitmap rotation, so each slot's file index
                // stays paired with its bitmap.
                nPreviousImage = MainActivity.nCurrentImage;
                MainActivity.nCurrentImage = nNextImage;
                nNextImage = MainActivity.AllFilesList.length;
            }
        }
        else
        {
            if (previous_image != null) {
                next_image = current_image;
                current_image = previous_image;
                previous_image = null;
                nNextImage = MainActivity.nCurrentImage;
                MainActivity.nCurrentImage = nPreviousImage;
                nPreviousImage = -1;
            }
        }

        // Reached on the first call, after a list change, or when an earlier load failed.
        if (current_image == null)
        {
            current_image = LoadImage(Order.CURRENT);
        }
        // Only the neighbour in the paging direction is prefetched; the other side already holds
        // the image just left. nCurrentImage is updated above before the thread starts, so
        // LoadImage(Order.NEXT) searches from the new position.
        if (bIncrease && next_image == null && current_image != null)
        {
            // Cleared on this thread before start, so a ShowImage call that follows right away
            // already waits for this load.
            bNextIsReady = false;
            new Thread(new Runnable() {
                public void run() {
                    next_image = LoadImage(Order.NEXT);
                    bNextIsReady = true;
                }
            }).start();
        }
        if (!bIncrease && previous_image == null && current_image != null)
        {
            bPreviousIsReady = false;
            new Thread(new Runnable() {
                public void run() {
                    previous_image = LoadImage(Order.PREVIOUS);
                    bPreviousIsReady = true;
                }
            }).start();
        }

        // Keeps only the overshoot of a drag or fling beyond a full width; anything less snaps
        // back to 0. With cxScreen 1080, a shift of 1200 becomes 120, while exactly 1080, the
        // value onDraw pages on, becomes 0.
        if( nTouchShiftX > cxScreen) {
            nTouchShiftX -= cxScreen;
        }
        else if( nTouchShiftX < -cxScreen) {
            nTouchShiftX += cxScreen;
        }
        else {
            nTouchShiftX = 0;
        }
        nTouchShiftY = 0;
        if (current_image != null) {
            ImageData imageData;
            // Loads the stored score of the file now shown, so the circles match it.
            imageData = MainActivity.statusRecord.ReadUserParams(MainActivity.AllFilesList[MainActivity.nCurrentImage]);
            nQPoints = imageData.nQuality;
            int background = current_image.getPixel(0,0);
            redBack = Color.red(background);
            greenBack = Color.green(background);
            blueBack = Color.blue(background);
            // Makes onDraw recompute the offsets and downsize this bitmap on its next pass.
            firstDraw = true;
        ActionBar actionBar = MainActivity.main.getSupportActionBar();

        if (actionBar != null) {
            // The title shows the 1-based position, nFileCount, and the counts at indices 1 to 3
            // of statusRecord.nImageCount.
            String title = String.format("Bild %d von %d (%d, %d, %d)", MainActivity.nCurrentImage + 1, MainActivity.nFileCount, MainActivity.statusRecord.nImageCount[1], MainActivity.statusRecord.nImageCount[2], MainActivity.statusRecord.nImageCount[3]);
            actionBar.setTitle(title);
        }

        }
        // Requested even when nothing could be loaded, so the background and the strip are still
        // redrawn.
        invalidate();
    }



    // Lädt das aktuelle, nächste oder vorherige Bild
    Bitmap LoadImage(Order nOrder)
    {
        // Walks the date-sorted list from nCurrentImage one index at a time. CURRENT searches and
        // turns around at either end of the window: from nCurrentImage 4 with nMaxIndex 4 it steps
        // to 5, clamps back to 4 and loads that file. NEXT and PREVIOUS return null at the window
        // edge. A file that fails to decode at an edge shrinks the window and nFileCount; one in
        // the middle is skipped.
        boolean bIncrease = true;
        boolean bSearch = false;
        if (nOrder == Order.CURRENT) bSearch = true;
        if (nOrder == Order.PREVIOUS) bIncrease = false;
        Bitmap image;

        int nIndex = MainActivity.nCurrentImage;

        // Dateien nach Datum sortiert
        while(MainActivity.nFileCount != 0)
        {
            if (bIncrease)
                nIndex++;
            else
                nIndex--;
            if (nIndex < nMinIndex)
            {
                if (bSearch) {
                    nIndex = nMinIndex;
                    bIncrease = true;
                }
                else
                    return null;
            }
            if (nIndex > nMaxIndex)
            {
                if(bSearch) {
                    nIndex = nMaxIndex;
                    bIncrease = false;
                }
                else
                    return null;
            }

            image = LoadImage(MainActivity.AllFilesList[nIndex]);
            if (image == null && nIndex == nMinIndex)
            {
                nMinIndex++;
                MainActivity.nFileCount--;
            }
            else if (image == null && nIndex == nMaxIndex)
            {
                nMaxIndex--;
                MainActivity.nFileCount--;
            }
            // The found index goes into the field that matches the order, so ShowImage can pair it
            // with the returned bitmap.
            if (image != null) {
                if (nOrder == Order.CURRENT) {
                    MainActivity.nCurrentImage = nIndex;
                } else if (nOrder == Order.NEXT) {
                    nNextImage = nIndex;
                } else {
                    nPreviousImage = nIndex;
                }
                return image;
            }
        }

        // Reached only when nFileCount has dropped to 0. Whatever the order, the current index is
        // then reset to -1.
        MainActivity.nCurrentImage = -1;
        return null;
    }


    // Lädt Bild file
    Bitmap LoadImage(File file)
    {
        // Prefers the stored thumbnail, named by Utilities.getFilename, inside thumbnailsDir; the
        // full file is read only when that can't be decoded. Toasts go through runOnUiThread
        // because this method also runs on the loader threads.
        String cImage = file.toString();
        cFilename = Utilities.getFilename( file, MainActivity.mediaStorageDir, this.getContext());
        String cThumbnail = MainActivity.thumbnailsDir.toString()+"/"+cFilename;
        Bitmap image = BitmapFactory.decodeFile (cThumbnail);
        if (image == null)
        {
            // neues Bild zum Thumbnail verkleinern
            MainActivity.main.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.main, "erzeuge Thumbnail", Toast.LENGTH_SHORT).show();
                }
            });
            image = BitmapFactory.decodeFile(cImage);
            if (image == null) {
                MainActivity.main.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.main, "kein Bild", Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
        }
        // Target area: the measured width and 90% of the measured height. Before the view is
        // measured, it falls back to the saved screen size and then to the bitmap's own size.
        cxScreen = getMeasuredWidth();
        cyScreen = getMeasuredHeight()*9/10; // 10% fuer Markierungen
        if (cxScreen == 0) cxScreen = MainActivity.nScreenWidth;
        if (cyScreen == 0) cyScreen = MainActivity.nScreenHeight;
        if (cxScreen == 0) cxScreen = image.getWidth();
        if (cyScreen == 0) cyScreen = image.getHeight();
        int nNewWidth;
        int nNewHeight;
        // Pictures wider than tall are fitted to the width, all others (square included) to the
        // height. A 4000x3000 photo on a view 1080 wide becomes 1080x810.
        if (image.getWidth() > image.getHeight())
        {
            nNewWidth = cxScreen;
            nNewHeight = image.getHeight() * nNewWidth  / image.getWidth();
        }
        else
        {
            nNewHeight = cyScreen;
            nNewWidth = image.getWidth() * nNewHeight  / image.getHeight();
        }
        // When one side already matches the target, as with a thumbnail written for this screen,
        // the bitmap is returned untouched.
        if (image.getWidth() == nNewWidth || image.getHeight() == nNewHeight) {
            return image;
        }
        else {
            // Only shrinks. A smaller picture keeps its size but is still written out as the
            // thumbnail, as JPEG at quality 70, replacing any thumbnail of another size.
            if (image.getWidth() > nNewWidth || image.getHeight() > nNewHeight) {
                image = Bitmap.createScaledBitmap(image, nNewWidth, nNewHeight, true);
            }
            try {
                FileOutputStream fos = new FileOutputStream(cThumbnail);
                image.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d("LoadImage", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("LoadImage", "Error accessing file: " + e.getMessage());
            }
            return image;
        }
    }

    /**
     * Takes the full size the parent offers in both directions, whatever the measure mode.
     */
    @Override
    protected void onMeasure
        (
            int widthMeasureSpec,
            int heightMeasureSpec
        )
    {
        setMeasuredDimension
            (
                View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)
            );
    }

    /**
     * Paging is driven from here: a shift reaching a full width to the right shows the previous
     * image, one to the left shows the next, and ShowImage then folds the shift back. A pending
     * resume flag also loads an image on the first draw after resume.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawRGB(redBack, greenBack, blueBack);
        if (MainActivity.bResume)
        {
            ShowImage(true);
            MainActivity.bResume = false;
        }
        if (nTouchShiftX >= cxScreen)
            ShowImage(false);
        if (nTouchShiftX <= -cxScreen)
            ShowImage(true);

        // Runs once per new image. Example: a 1080x2000 view gives cyScreen 1800, a strip from
        // 1800 to 2000, circles at x 270, 540 and 810 with y 1900, and radii 29 and 36.
        if (firstDraw && current_image != null) {
            cxScreen = getMeasuredWidth();
            cyScreen = getMeasuredHeight() * 9 / 10; // 10% fuer Markierungen
            MainActivity.saveScreenSize(cxScreen, cyScreen);
            int nNewWidth = current_image.getWidth();
            int nNewHeight = current_image.getHeight();
            xOffset = (cxScreen - nNewWidth) / 2;
            yOffset = (cyScreen - nNewHeight) / 2;

            nControlAreaTop     = cyScreen;
            nControlAreaBottom  = getMeasuredHeight();
            nControlAreaWidth   = cxScreen;
            nStarXOffset = cxScreen / 4;
            nStarYOffset = nControlAreaBottom * 95 / 100;
            nStarInnerRadius = cxScreen / 37;
            nStarOuterRadius = cxScreen / 30;

            // A bitmap larger than the area is scaled down and replaces the shared current slot,
            // so the scaling happens only once per image.
            if (nNewWidth > cxScreen || nNewHeight > cyScreen) {
                if (nNewWidth > nNewHeight) {
                    nNewWidth = cxScreen;
                    nNewHeight = current_image.getHeight() * nNewWidth / current_image.getWidth();
                } else {
                    nNewHeight = cyScreen;
                    nNewWidth = current_image.getWidth() * nNewHeight / current_image.getHeight();
                }
                xOffset = (cxScreen - nNewWidth) / 2;
                yOffset = (cyScreen - nNewHeight) / 2;

                current_image = Bitmap.createScaledBitmap(current_image, nNewWidth, nNewHeight, true);
            }
            firstDraw = false;
        }
        if (current_image != null) {
            matrix.reset();
            matrix.postTranslate(xOffset + nTouchShiftX, yOffset + nTouchShiftY);
            canvas.drawBitmap(current_image, matrix, paint);
        }
        // Neighbours are drawn only while the shift exceeds one pixel. The next image enters from
        // the right edge and the previous one from the left, each vertically centred by a local
        // yOffset that leaves the field untouched.
        if (nTouchShiftX < -1 && next_image != null)
        {
            int nNewHeight = next_image.getHeight();
            int yOffset = (cyScreen - nNewHeight) / 2;
            matrixNext.reset();
            matrixNext.postTranslate(cxScreen + nTouchShiftX, yOffset);
            canvas.drawBitmap(next_image, matrixNext, paint);
        }
        if (nTouchShiftX > 1 && previous_image != null)
        {
            int nNewHeight = previous_image.getHeight();
            int yOffset = (cyScreen - nNewHeight) / 2;
            matrixPrev.reset();
            matrixPrev.postTranslate(nTouchShiftX - cxScreen, yOffset);
            canvas.drawBitmap(previous_image, matrixPrev, paint);
        }
        // Progress bar for the password check: a red band 30% of the width wide starts at the
        // percentage and wraps to the left edge past 70%. At 85% on 1080 px it covers 918 to 1080
        // and 0 to 162.
        if (MainActivity.m_bPasswordCheckIsRunning) {
            int nXRect2;
            int nXRect3 = 0;
            int nXRect1 = nControlAreaWidth * MainActivity.m_nPasswordCheckPercentage / 100;
            if (MainActivity.m_nPasswordCheckPercentage < 70) {
                nXRect2 = nControlAreaWidth * (MainActivity.m_nPasswordCheckPercentage+30) / 100;
            } else {
                nXRect2 = nControlAreaWidth;
                nXRect3 = nControlAreaWidth * (MainActivity.m_nPasswordCheckPercentage-70) / 100;
            }
            canvas.drawRect(0, nControlAreaTop, nControlAreaWidth, nControlAreaBottom, paintWhite);
            canvas.drawRect(nXRect1, nControlAreaTop, nXRect2, nControlAreaBottom, paintRed);
            if (nXRect3 > 0) {
                canvas.drawRect(0, nControlAreaTop, nXRect3, nControlAreaBottom, paintRed);
            }
        } else {
            // Outside a password check the strip is white, or entirely red after an upload error.
            if (MainActivity.m_bUploadError) {
                canvas.drawRect(0, nControlAreaTop, nControlAreaWidth, nControlAreaBottom, paintRed);
            } else {
                canvas.drawRect(0, nControlAreaTop, nControlAreaWidth, nControlAreaBottom, paintWhite);
            }
        }
        // All three circles are always outlined; each one is filled while nQPoints reaches its
        // position.
        canvas.drawCircle(nStarXOffset, nStarYOffset, nStarOuterRadius, paintStroke);
        if (nQPoints>=1) canvas.drawCircle(nStarXOffset, nStarYOffset, nStarInnerRadius, paint);
        canvas.drawCircle(nStarXOffset*2, nStarYOffset, nStarOuterRadius, paintStroke);
        if (nQPoints>=2) canvas.drawCircle(nStarXOffset*2, nStarYOffset, nStarInnerRadius, paint);
        canvas.drawCircle(nStarXOffset*3, nStarYOffset, nStarOuterRadius, paintStroke);
        if (nQPoints>=3) canvas.drawCircle(nStarXOffset*3, nStarYOffset, nStarInnerRadius, paint);

    }

    /**
     * Without pictures, every event opens the info dialog. Otherwise down, up and move are
     * handled, and any other action is passed to performClick.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean bResult = true;

        if (MainActivity.AllFilesList == null)
        {
            String cStatus = "Keine Bilder gefunden!\nBitte benutzen sie die Kamera-App um Fotos zu machen.";

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main);
            builder.setTitle( "Bild Informationen");
            builder.setMessage( cStatus );
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setNegativeButton("OK", null);
            builder.show();
            bResult = performClick();
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = (int) event.getX();
            // Subtracting the current shift lets a drag resume from where the image sits, for
            // example during a fling.
            startX -= nTouchShiftX;
            startY = (int) event.getY();
            bImageMoved = false;
            fSpeed = 0.0;
            nLastTime = SystemClock.uptimeMillis();
            nLastX = startX;
            bReversed = false;
            if (nTouchShiftX != 0){
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            cxScreen = getMeasuredWidth();
            int endX = (int) event.getX();
            int endY = (int) event.getY();
            // Loslassen oberhalb der Markierungszone
            if( endY < nControlAreaTop) {
                // A release more than a quarter width away pages, and moving left (startX > endX)
                // shows the next image. With enough speed the fling continues, and a fling that
                // reaches a full width pages again in onDraw.
                if (Math.abs(startX - endX) > cxScreen / 4) {
                    boolean bDirection = startX > endX;
                    // Bild anzeigen
                    ShowImage(bDirection);
                    if (Math.abs(fSpeed) > fMinSpeed * MainActivity.nDamping) {
                        StartTimer();
                    }
                }
                else {
                    // Nach oben gewischt: Bild löschen
                    if (startY - endY > cyScreen / 2) {
                        // The dialog does not block: the score below is recorded before the user
                        // decides, and ShowImage(true) runs only once Löschen is confirmed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main);
                        builder.setTitle("Bild löschen");
                        builder.setMessage("Bild: " + MainActivity.AllFilesList[MainActivity.nCurrentImage].getName());
                        builder.setIcon(android.R.drawable.ic_delete);
                        builder.setNegativeButton("Abbrechen", null);
                        builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.DeleteCurrentImage();
                                ShowImage(true);
                            }
                        });
                        builder.show();
                        nTouchShiftX = 0;
                        nTouchShiftY = 0;
                    } else
                        if (endY - startY > cyScreen / 2) {
                            nQPoints = 0;
                            nTouchShiftX = 0;
                            nTouchShiftY = 0;
                            invalidate();
                    } else {
                            nTouchShiftX = 0;
                            nTouchShiftY = 0;
                            invalidate();
                    }
                }
            } else // Änderung der Qualität wenn Click in der Markierungszone
            {
                // bImageMoved is set only by moves above the strip, so a drag that began above and
                // ended here counts as moved.
                if (!bImageMoved)
                {
                    // A tap sets the score by position: right of 62% gives 3, 37 to 62% gives 2,
                    // and the left part toggles between 1 and 0. On 1080 px the limits are 669 and
                    // 399.
                    if (endX > nControlAreaWidth * 62 / 100)
                        nQPoints = 3;
                    else if (endX > nControlAreaWidth * 37 / 100)
                        nQPoints = 2;
                    else
                    if (nQPoints == 1)
                        nQPoints = 0;
                    else
                        nQPoints = 1;
                }
                else
                {
                    // Nach unten gewischt: Qualität zurücksetzen
                    if (endY - startY > cyScreen / 2) {
                        nQPoints = 0;
                        nTouchShiftX = 0;
                        nTouchShiftY = 0;
                        invalidate();
                    }
                }
            }
            // Quality record
            MainActivity.statusRecord.RecordUserParams(MainActivity.AllFilesList[MainActivity.nCurrentImage], nQPoints, 1);

            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Bewegung
            int endX = (int) event.getX();
            int endY = (int) event.getY();

            // Above the strip the image follows the finger along the dominant axis only; the shift
            // on the other axis is zeroed.
            if( endY < nControlAreaTop) {
                nTouchShiftX = endX - startX;
                nTouchShiftY = endY - startY;
                if (Math.abs(nTouchShiftX) > Math.abs(nTouchShiftY))
                    nTouchShiftY = 0;
                else
                    nTouchShiftX = 0;

                invalidate();
                // Speed is sampled only after more than 50 ms, giving pixels per millisecond over
                // that span: 300 px in 60 ms gives 5.0.
                long now =  SystemClock.uptimeMillis();
                if (now - nLastTime > 50) {
                    fSpeed = (double) (endX - nLastX) / (now - nLastTime);
                    nLastTime = now;
                    nLastX = endX;
                }
                bImageMoved = true;
            }
            else
            {
                // Dragging into the strip snaps the image back, and redraws only if it was
                // shifted.
                if (nTouchShiftX != 0 || nTouchShiftY != 0)
                    invalidate();
                nTouchShiftX = 0;
                nTouchShiftY = 0;
            }
        } else {
            // Any other action, such as a cancel, is handed to performClick.
            bResult = performClick();
        }
        return bResult;
    }


    /**
     * Runs one animation step 50 ms later, and the step reschedules itself until the image
     * settles. The Handler is bound to the calling thread's looper, which is the UI thread for
     * every caller here, so the step body runs there while the Timer thread only posts it.
     */
    void StartTimer() {
        final Handler handler = new Handler();
        final Timer timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // One tick per timer: its thread ends after this run.
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        int nDiff;
                        // Drawing happens after this runnable returns, so the frame shows the
                        // shift set below.
                        invalidate();
                        // Wenn das erste Bild nach links verschoben wird nach rechts zurückspringen und die Geschwindigkeit umdrehen
                        if(MainActivity.nCurrentImage == 0 && nTouchShiftX > cxScreen / 2 && !bReversed) {
                            bReversed = true;
                            fSpeed = -fSpeed;
                        }
                        // Fast phase: damps the speed by 3% per tick, or by 10% after a reversal,
                        // and advances the shift by 50 ms worth of travel. Example: a speed of
                        // -3.0 becomes -2.91, moving the shift from -200 to -345 (int truncation
                        // of -345.5).
                        if (Math.abs(fSpeed) > fMinSpeed) {
                            // Wenn Umkehr, dann langsam bremsen
                            if (bReversed)
                            {
                                // After a reversal the rebound stops as soon as the image crosses
                                // back past 0.
                                if (nTouchShiftX < 0) {
                                    nTouchShiftX = 0;
                                    fSpeed = 0.0;
                                }
                                else
                                    fSpeed = fSpeed * 0.9;
                            }
                            else{
                                // immer etwas bremsen
                                fSpeed = fSpeed * 0.97;
                            }
                            nTouchShiftX += fSpeed * 50.0;
                            StartTimer();
                        }
                        else {
                            // Ausstiegsgeschwindigkeit nähern
                            nDiff = (int)(fSpeed * 50.0);
                            // Slow phase: a speed pointing back toward 0 moves the shift toward 0
                            // without overshooting, while a speed pointing away keeps pushing it
                            // out. With shift 30 and nDiff -40, it lands on 0.
                            if (nTouchShiftX > 0) {
                                if (nTouchShiftX > -nDiff)
                                    nTouchShiftX += nDiff;
                                else
                                    nTouchShiftX = 0;
                            }
                            else {
                                if (nTouchShiftX < -nDiff)
                                    nTouchShiftX += nDiff;
                                else
                                    nTouchShiftX = 0;
                            }
                            // Wenn Umkehr, dann immer spätestens wenn Bild zu Rand reversiert werden
                            if (!bReversed) {
                                // Nicht weiter als bis zum Viertel umkehren, wenn Geschwindigkeit umgedreht wird
                                if (fSpeed > 0 && nTouchShiftX < cxScreen / 4) {
                                    fSpeed = -fSpeed;
                                } else
                                    if (fSpeed < 0 && nTouchShiftX > -cxScreen / 4) {
                                        fSpeed = -fSpeed;
                                }
                                // Whether or not the speed flipped, this phase may flip it only
                                // once per fling.
                                bReversed = true;
                            }

                            // Settling: within 1/32 of the width snaps to 0, and beyond 31/32
                            // snaps to a full width, which onDraw turns into a page change.
                            // Anything in between gets another tick.
                            if (Math.abs(nTouchShiftX) < cxScreen / 32)
                                nTouchShiftX = 0;
                            else if (Math.abs(nTouchShiftX) > cxScreen * 31 / 32) {
                                if (nTouchShiftX < 0) {
                                    nTouchShiftX = -cxScreen;
                                } else {
                                    nTouchShiftX = cxScreen;
                                }
                            } else {
                                StartTimer();
                            }
                        }
                    }
                });
            }};
        timer.schedule(timerTask, 50);
    }



}
