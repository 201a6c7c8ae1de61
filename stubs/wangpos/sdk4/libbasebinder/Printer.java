/*
 * Stand-in for the terminal's printer SDK, a device that no registry serves. It holds one device
 * status and a list of what was printed ("paper"), so that PrinterWrapper runs off the terminal.
 */
package wangpos.sdk4.libbasebinder;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Printer {

    public enum Align { LEFT, CENTER, RIGHT }

    public enum Font { MONOSPACE }

    public enum BarcodeWidth { NORMAL }

    public enum BarcodeType {
        AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE,
        PDF_417, QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
    }

    /** The device status: 0 when ready, else a device code (138 out of paper, say). */
    public static int status = 0;

    /** What the device has printed, one entry a print or feed call: a String or a Bitmap. */
    public static final List<Object> paper = new ArrayList<>();

    public Printer(Context context) {
    }

    public int printInit() {
        return status;
    }

    public int clearPrintDataCache() {
        return 0;
    }

    public int setGrayLevel(int level) {
        return 0;
    }

    public int printFinish() {
        return 0;
    }

    public int getPrinterStatus(int[] state) {
        state[0] = status;
        return 0;
    }

    public int printPaper(int length) {
        return print("feed " + length);
    }

    public int printStringExt(String text, int offset, int spacing, float scaleX, Font font,
            int size, Align align, boolean bold, boolean italic, boolean invert) {
        return print(String.format(Locale.ROOT,
                "text \"%s\" size %d x-scale %.2f %s %s%s%s%s", text, size, scaleX, font, align,
                bold ? " bold" : "", italic ? " italic" : "", invert ? " invert" : ""));
    }

    public int printBarCodeBase(String data, BarcodeType type, BarcodeWidth width, int height,
            int offset) {
        return print("barcode " + type + " " + data);
    }

    public int printQRCode(String data, int size, Align align) {
        return print("qr " + data + " size " + size + " " + align);
    }

    public int printImageBase(Bitmap bitmap, int width, int height, Align align, int offset) {
        return print(bitmap);
    }

    private int print(Object entry) {
        if (status == 0) {
            paper.add(entry);
        }
        return status;
    }
}
