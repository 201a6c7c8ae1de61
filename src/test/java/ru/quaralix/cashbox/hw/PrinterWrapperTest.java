/*
 * Exercises PrinterWrapper against the Printer class. Printer's static status decides whether each
 * print call succeeds, and its static paper list records the output: strings for text, barcodes,
 * QR codes and feeds, and Bitmaps for images. Each test sets the device status, calls a wrapper
 * method, then checks the return value, lastErrorCode() and the recorded entries. The image tests
 * scan pixel columns for dark ink to count glyphs and locate lines.
 */
package ru.quaralix.cashbox.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import wangpos.sdk4.libbasebinder.Printer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterWrapperTest {

    private static final int CENTER = 0x04000000;
    private static final int RIGHT = 0x02000000;
    /**
     * These are the bold, italic and invert flags; with all three set, the text entry ends in
     * "bold italic invert".
     */
    private static final int STYLES = 0x08000000 | 0x10000000 | 0x20000000;
    private static final int OUT_OF_PAPER = 138;

    private PrinterWrapper printer;

    @Before
    public void setUp() {
        // status and paper are static and outlive a test, so both are reset before each one.
        Printer.status = 0;
        Printer.paper.clear();
        printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startDocumentFailsWithUnknownWhenPrinterNotReady() {
        assertTrue(printer.startDocument());
        assertEquals(0, printer.lastErrorCode());

        Printer.status = OUT_OF_PAPER;
        assertFalse(printer.startDocument());
        // A not-ready device at startDocument reports the Unknown state, not the mapped device
        // state that feed and getStatus give.
        assertEquals(PrinterState.Unknown.getCode(), printer.lastErrorCode());
    }

    @Test
    public void finishDocumentClearsLastError() {
        printer.setError(5);
        assertTrue(printer.finishDocument());
        assertEquals(0, printer.lastErrorCode());
    }

    @Test
    public void deviceStatusIsMappedAndOnlyOutOfPaperMeansNoPaper() {
        // Each pair is a device status and its expected state code. getStatus also stores its
        // result as the last error, and among these statuses only 138 makes ifHavePaper false.
        int[][] deviceToState = {{0, 0}, {1, 5}, {6, 7}, {138, 2}, {139, 3}, {2, 8}};
        for (int[] pair : deviceToState) {
            Printer.status = pair[0];
            assertEquals(pair[1], printer.getStatus());
            assertEquals(pair[1], printer.lastErrorCode());
            assertEquals(pair[0] != OUT_OF_PAPER, printer.ifHavePaper());
        }
    }

    @Test
    public void feedPrintsOrKeepsDeviceStateAsError() {
        assertTrue(printer.feed());
        assertEquals(Arrays.asList("feed 75"), Printer.paper);

        Printer.status = OUT_OF_PAPER;
        assertFalse(printer.feed());
        assertEquals(PrinterState.OutOfPaper.getCode(), printer.lastErrorCode());
        // Printer records nothing while status is nonzero, so the list still holds only the first
        // feed.
        assertEquals(1, Printer.paper.size());
    }

    @Test
    public void printTextLineReadsSizeScaleAlignmentAndStylesFromAttr() {
        assertTrue(printer.printLine(0, "a"));
        // Size code 1 and scale code 31 give size 20 at x-scale 4.00. With CENTER and RIGHT both
        // set, CENTER wins.
        assertTrue(printer.printTextLine((1 << 13) | (31 << 15) | CENTER | RIGHT | STYLES, "b"));
        assertTrue(printer.printTextLine((2 << 13) | RIGHT, "c"));
        // Size code 3 gives 26 and scale code 15 gives 2.97. With no scale bits the x-scale is
        // 2.00, and size code 0 gives 16.
        assertTrue(printer.printTextLine((3 << 13) | (15 << 15), "d"));
        assertEquals(Arrays.asList(
                "text \"a\" size 16 x-scale 2.00 MONOSPACE LEFT",
                "text \"b\" size 20 x-scale 4.00 MONOSPACE CENTER bold italic invert",
                "text \"c\" size 20 x-scale 2.00 MONOSPACE RIGHT",
                "text \"d\" size 26 x-scale 2.97 MONOSPACE LEFT"), Printer.paper);
    }

    @Test
    public void printTextLineSkipsEmptyTextAndFailsOutOfPaper() {
        assertTrue(printer.printTextLine(0, null));
        assertTrue(printer.printTextLine(0, ""));
        assertTrue(Printer.paper.isEmpty());

        Printer.status = OUT_OF_PAPER;
        assertFalse(printer.printLine(0, "x"));
        assertEquals(PrinterState.OutOfPaper.getCode(), printer.lastErrorCode());
    }

    @Test
    public void printBarCodePicksSymbologyAndFallsBackToCode128() {
        // The type argument selects BarcodeType by ordinal: 0 is AZTEC, 7 is EAN_13 and 16 is
        // UPC_EAN_EXTENSION, the last constant. 17 lies past the end and falls back to CODE_128.
        assertTrue(printer.printBarCode("1", 0, 0));
        assertTrue(printer.printBarCode("2", 7, 0));
        assertTrue(printer.printBarCode("3", 16, 0));
        assertTrue(printer.printBarCode("4", 17, 0));
        assertEquals(Arrays.asList("barcode AZTEC 1", "barcode EAN_13 2",
                "barcode UPC_EAN_EXTENSION 3", "barcode CODE_128 4"), Printer.paper);
    }

    @Test
    public void printQrCodePrintsDataAligned() {
        assertTrue(printer.printQrCode("t=1&s=2", CENTER));
        assertEquals(Arrays.asList("qr t=1&s=2 size 240 CENTER"), Printer.paper);
    }

    @Test
    public void printBitMapPrintsDecodedImageAndRejectsUndecodableBytes() {
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertTrue(printer.printBitMap(png.toByteArray(), 0));
        Bitmap printed = (Bitmap) Printer.paper.get(0);
        assertEquals(40, printed.getWidth());
        assertEquals(30, printed.getHeight());

        // Three bytes that form no image make printBitMap fail with the Unknown state.
        assertFalse(printer.printBitMap(new byte[] {1, 2, 3}, 0));
        assertEquals(PrinterState.Unknown.getCode(), printer.lastErrorCode());
    }

    @Test
    public void printTextLineBmpMakesOnePaperWideRowPerLine() {
        // Size code 1 with three lines gives one image as wide as the paper and 72 rows high.
        assertTrue(printer.printTextLineBmp(1 << 13, "one\ntwo\nthree"));
        Bitmap image = (Bitmap) Printer.paper.get(0);
        assertEquals(printer.paperWidth(), image.getWidth());
        assertEquals(printer.imgBlockSize(), image.getWidth());
        assertEquals(72, image.getHeight());
    }

    @Test
    public void printTextLineBmpNarrowsTooLongLineUntilAllOfItFits() {
        // Thirty "8" glyphs separated by spaces are too wide for one paper row. The scan below
        // counts runs of inked columns, so 30 runs mean every glyph was drawn and none merged with
        // its neighbour.
        StringBuilder line = new StringBuilder("8");
        for (int i = 1; i < 30; i++) {
            line.append(" 8");
        }
        assertTrue(printer.printTextLineBmp(0, line.toString()));
        Bitmap image = (Bitmap) Printer.paper.get(0);

        int glyphs = 0;
        boolean inGlyph = false;
        for (int x = 0; x < image.getWidth(); x++) {
            boolean ink = inkInColumn(image, x);
            if (ink && !inGlyph) {
                glyphs++;
            }
            inGlyph = ink;
        }
        assertEquals(30, glyphs);
    }

    @Test
    public void printTextLineBmpPlacesLinesByAlignment() {
        assertTrue(printer.printTextLineBmp(CENTER | RIGHT, "center"));
        assertTrue(printer.printTextLineBmp(RIGHT, "right"));

        int[] center = inkSpan((Bitmap) Printer.paper.get(0));
        // With column 383 taken as the right edge, centred text must have left and right margins
        // within 4 pixels of each other.
        assertTrue(Math.abs(center[0] - (383 - center[1])) <= 4);
        int[] right = inkSpan((Bitmap) Printer.paper.get(1));
        // Right-aligned text must start past column 250 and reach within 5 pixels of the right
        // edge.
        assertTrue(right[0] > 250 && right[1] >= 378);
    }

    /**
     * Returns the first and last inked columns, or -1 for both when the image has no ink.
     */
    private static int[] inkSpan(Bitmap image) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            if (inkInColumn(image, x)) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        return new int[] {first, last};
    }

    /**
     * A pixel counts as ink when its red channel is below 128, which suits dark text on a light
     * background.
     */
    private static boolean inkInColumn(Bitmap image, int x) {
        for (int y = 0; y < image.getHeight(); y++) {
            if (Color.red(image.getPixel(x, y)) < 128) {
                return true;
            }
        }
        return false;
    }
}
