/*
 * Builds one sample receipt through PrinterWrapper: styled text lines, a barcode, a QR code,
 * multi-line text drawn as an image and a PNG logo. It then walks the printer's paper list,
 * sending text entries to standard output and writing each image as a numbered PNG file with its
 * size printed. The fiscal port is opened before printing and closed after finishDocument.
 */
package ru.quaralix.cashbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.quaralix.cashbox.hw.PrinterWrapper;
import wangpos.sdk4.libbasebinder.Printer;

/**
 * Prints a short receipt through the printer stand-in, lists what it printed and saves each
 * printed image under target/. Run: mvn -B test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptExample {

    /**
     * These are attribute bits as PrinterWrapperTest uses them: alignment and bold flags sit in
     * the high bits, and a font size code sits in bits 13-14, where code 3 prints at size 26.
     */
    private static final int CENTER = 0x04000000;
    private static final int RIGHT = 0x02000000;
    private static final int BOLD = 0x08000000;
    private static final int SIZE_26 = 3 << 13;

    @Test
    public void printReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FsApi fs = new FsApi(context);
        fs.openPort();

        PrinterWrapper printer = new PrinterWrapper(context);
        printer.startDocument();
        printer.printTextLine(CENTER | BOLD | SIZE_26, "CASH RECEIPT");
        printer.printLine(0, "Bread            1 x 45.00");
        printer.printLine(0, "Milk             2 x 80.00");
        printer.printTextLine(RIGHT | BOLD, "TOTAL 205.00");
        printer.printBarCode("4600000000008", 7, CENTER);
        printer.printQrCode("t=20261217T2251&s=205.00", CENTER);
        // The last line is longer than one paper row, so the output shows how printTextLineBmp
        // fits an overlong line.
        printer.printTextLineBmp(CENTER, "Thank you!\nShift 12, receipt 34\n"
                + "This line is far too long to fit on the 384-pixel paper as it is");

        Bitmap logo = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        new Canvas(logo).drawColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // printBitMap takes encoded image bytes rather than a Bitmap, so the black 96x48 logo is
        // compressed to PNG first.
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.printBitMap(png.toByteArray(), CENTER);

        printer.feed();
        printer.finishDocument();
        fs.closePort();

        int images = 0;
        for (Object entry : Printer.paper) {
            if (entry instanceof Bitmap) {
                Bitmap bmp = (Bitmap) entry;
                // The counter is incremented before use, so files are numbered from 1. The
                // relative path needs a target directory under the working directory.
                String name = "target/receipt-image-" + (++images) + ".png";
                try (FileOutputStream out = new FileOutputStream(name)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("image " + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + name);
            } else {
                System.out.println(entry);
            }
        }
    }
}
