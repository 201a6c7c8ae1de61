/*
 * Drives a wangpos SDK Printer for receipt output: plain text, barcodes, QR codes, images, and
 * text drawn into a bitmap. A document is opened with startDocument, which initialises the printer
 * and clears its data cache, is filled by the print calls, and is closed with finishDocument.
 * After printing, each print call reads the printer status through printerState. That result both
 * decides the returned boolean and overwrites mLastErrorCode, the state shared by all methods. The
 * attr argument packs alignment and style flags into its high bits and size fields into its low
 * bits.
 */
package ru.quaralix.cashbox.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import wangpos.sdk4.libbasebinder.Printer;

public class PrinterWrapper {

    /**
     * Flag bits tested in attr. Alignment checks CENTER before RIGHT, so an attr with both bits
     * set is centred, and one with neither is left-aligned.
     */
    private static final int LF_LEFT = 0x01000000;
    private static final int LF_CENTER = 0x04000000;
    private static final int LF_RIGHT = 0x02000000;
    private static final int LF_BOLD = 0x08000000;
    private static final int LF_ITALIC = 0x10000000;
    private static final int LF_INVERT = 0x20000000;

    private Printer mPrinter;
    private Context mContext;
    /**
     * Holds a PrinterState code, or any value given to setError. startDocument and finishDocument
     * reset it to Ok, and each printerState call overwrites it.
     */
    private int mLastErrorCode;

    public PrinterWrapper(Context context) {
        mLastErrorCode = PrinterState.Ok.getCode();
        mContext = context;
        mPrinter = new Printer(mContext);
    }

    /**
     * A nonzero printInit result marks the error Unknown; the cache is cleared and the gray level
     * set only after a successful init.
     */
    public boolean startDocument() {
        mLastErrorCode = PrinterState.Ok.getCode();

        try {
            int res = mPrinter.printInit();
            if (res != 0) {
                mLastErrorCode = PrinterState.Unknown.getCode();
            } else {
                mPrinter.clearPrintDataCache();
                mPrinter.setGrayLevel(1);
            }
        } catch (Exception e) {
            Log.d("lbpr", "objects create exception: " + e.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
        }

        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * Succeeds unless printFinish throws.
     */
    public boolean finishDocument() {
        mLastErrorCode = PrinterState.Ok.getCode();

        try {
            mPrinter.printFinish();
        } catch (Exception e) {
            Log.d("lbpr", "objects create exception: " + e.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
        }

        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * Any state other than OutOfPaper counts as having paper, including Unknown when the status
     * query fails.
     */
    public boolean ifHavePaper() {
        return getStatus() != PrinterState.OutOfPaper.getCode();
    }

    /**
     * The status comes back through a one-element array. percode starts at -1, so an exception
     * from getPrinterStatus ends as Unknown, and the chosen state is also stored as the last error
     * code.
     */
    PrinterState printerState() {
        int[] status = new int[1];
        PrinterState ret;

        int percode = -1;
        try {
            percode = mPrinter.getPrinterStatus(status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (percode == 0) {
            ret = PrinterState.getByCode(status[0]);
        } else {
            ret = PrinterState.Unknown;
        }
        mLastErrorCode = ret.getCode();
        return ret;
    }

    public int getStatus() {
        return printerState().getCode();
    }

    public int lastErrorCode() {
        return mLastErrorCode;
    }

    /**
     * Advances the paper by 75 through printPaper.
     */
    public boolean feed() {
        int ret = 0;

        try {
            ret = mPrinter.printPaper(75);
        } catch (Exception e) {
            mLastErrorCode = PrinterState.Unknown.getCode();
            Log.e("PRINT", e.toString());
            return false;
        }
        if (ret == 0) { //NO_ERROR
            return true;
        } else {
            // On a nonzero result, the printer is queried; if it still reports Ok, the error is
            // forced to Unknown so lastErrorCode shows a failure, otherwise printerState has
            // already stored the specific state.
            if (printerState() == PrinterState.Ok) {
                mLastErrorCode = PrinterState.Unknown.getCode();
            }
            return false;
        }
    }

    /**
     * Stores the value as given, without checking it against PrinterState codes.
     */
    public void setError(int err) {
        Log.d("PRINT", "setError = " + err);
        mLastErrorCode = err;
    }

    public int imgBlockSize() {

        return 384;
    }

    /**
     * The same 384 that printTextLineBmp uses as its bitmap width.
     */
    public int paperWidth() {

        return 384;
    }

// returns:
// true if OK
    public boolean printLine(int align, String text) {
        boolean ret = true;
        try {
            ret = printTextLine(align, text);
        } catch (Exception e) {
            ret = false;
            Log.e("PRINT", e.toString());
        }
        return ret;
    }

    public boolean printTextLine(int attr, String text) {

        // The low 13 bits of attr divided by 333.
        int offsetUnit = (attr & 0x00001FFF) / 333;

        // Bits 13-14 give 0 to 3: 0 picks size 16, 1 or 2 pick 20, and 3 picks 26; for example
        // attr 0x4000 gives scale 2 and size 20.
        int scale = (attr & 0x00006000)>>13;
        int scaleFontSize;

        if(scale < 1) {
            scaleFontSize = 16;
        } else if (scale < 2) {
            scaleFontSize = 20;
        } else if (scale < 3) {
            scaleFontSize = 20;
        } else {
            scaleFontSize = 26;
        }

        float charScaleX;
        // Bits 15-19 give 0 to 31, so charScaleX runs from 2.0 (0) to 4.0 (31); a value of 31
        // gives 2 * (1 + 1) = 4.0.
        int scaleIncrement = (attr & 0x000F8000) >> 15;
        float scaleIncrementPercent = ((float)scaleIncrement) / 31;
        charScaleX = 2 * (1 + scaleIncrementPercent);
        
        Printer.Align align = Printer.Align.LEFT;
        if ((attr & LF_CENTER) == LF_CENTER) {
            align = Printer.Align.CENTER;
        } else if ((attr & LF_RIGHT) == LF_RIGHT) {
            align = Printer.Align.RIGHT;
        }
        boolean bold = ((attr & LF_BOLD) == LF_BOLD);
        boolean italic = ((attr & LF_ITALIC) == LF_ITALIC);
        boolean invert = ((attr & LF_INVERT) == LF_INVERT);

        // Empty or null text returns true before the printer or the last error code is touched.
        if (text == null || text.isEmpty())
            return true;
        Log.d("PRINT", text);
        Log.d("PRINT", (new Integer(scaleFontSize)).toString());

        boolean ret = true;
        try {
            // res is only logged; success is judged from printerState afterwards.
            int res = mPrinter.printStringExt(text, 0, 0, charScaleX, Printer.Font.MONOSPACE, scaleFontSize, align, bold, italic, invert);
            Log.w("PRINT", text + "\n" + res);
            PrinterState pst = printerState();
            ret = (pst == PrinterState.Ok);
        } catch (Exception e) {
            mLastErrorCode = PrinterState.Unknown.getCode();
            ret = false;
            Log.e("PRINT", e.toString());
        }
        return ret;
    }

    public boolean printBarCode(String data, int symbType, int attr)
    {
        int offsetUnit = (attr & 0x00001FFF) / 333;

        Printer.Align align = Printer.Align.LEFT;
        if ((attr & LF_CENTER) == LF_CENTER) {
            align = Printer.Align.CENTER;
        } else if ((attr & LF_RIGHT) == LF_RIGHT) {
            align = Printer.Align.RIGHT;
        }

        boolean ret = true;
        try {
            // CODE_128 stays in effect for any symbType outside 0 to 16.
            Printer.BarcodeType tp = Printer.BarcodeType.CODE_128;

            switch(symbType) {
                case 0:
                    tp = Printer.BarcodeType.AZTEC; //AZTEC
                    break;
                case 1:
                    tp = Printer.BarcodeType.CODABAR; //CODABAR
                    break;
                case 2:
                    tp = Printer.BarcodeType.CODE_39; //CODE_39
                    break;
                case 3:
                    tp = Printer.BarcodeType.CODE_93; //CODE_93
                    break;
                case 4:
                    tp = Printer.BarcodeType.CODE_128; //CODE_128
                    break;
                case 5:
                    tp = Printer.BarcodeType.DATA_MATRIX; //DATA_MATRIX
                    break;
                case 6:
                    tp = Printer.BarcodeType.EAN_8; //EAN_8
                    break;
                case 7:
                    tp = Printer.BarcodeType.EAN_13; //EAN_13
                    break;
                case 8:
                    tp = Printer.BarcodeType.ITF; //ITF
                    break;
                case 9:
                    tp = Printer.BarcodeType.MAXICODE; //MAXICODE
                    break;
                case 10:
                    tp = Printer.BarcodeType.PDF_417; //PDF_417
                    break;
                case 11:
                    tp = Printer.BarcodeType.QR_CODE; //QR_CODE
                    break;
                case 12:
                    tp = Printer.BarcodeType.RSS_14; //RSS_14
                    break;
                case 13:
                    tp = Printer.BarcodeType.RSS_EXPANDED; //RSS_EXPANDED
                    break;
                case 14:
                    tp = Printer.BarcodeType.UPC_A; //UPC_A
                    break;
                case 15:
                    tp = Printer.BarcodeType.UPC_E; //UPC_E
                    break;
                case 16:
                    tp = Printer.BarcodeType.UPC_EAN_EXTENSION; //UPC_EAN_EXTENSION
                    break;
            }


            mPrinter.printBarCodeBase(data, tp, Printer.BarcodeWidth.NORMAL, 100, 0);
            PrinterState pst = printerState();
            ret = (pst == PrinterState.Ok);
        } catch (Exception e) {
            mLastErrorCode = PrinterState.Unknown.getCode();
            ret = false;
            Log.e("PRINT", e.toString());
        }

        return ret;
    }

    public boolean printQrCode(String data, int attr) {

        int offsetUnit = (attr & 0x00001FFF) / 333;

        Printer.Align align = Printer.Align.LEFT;
        if ((attr & LF_CENTER) == LF_CENTER) {
            align = Printer.Align.CENTER;
        } else if ((attr & LF_RIGHT) == LF_RIGHT) {
            align = Printer.Align.RIGHT;
        }

        boolean ret = true;
        try {
            // Prints the QR code at size 240 with the alignment taken from attr.
            mPrinter.printQRCode(data, 240, align);
            PrinterState pst = printerState();
            ret = (pst == PrinterState.Ok);
        } catch (Exception e) {
            mLastErrorCode = PrinterState.Unknown.getCode();
            ret = false;
            Log.e("PRINT", e.toString());
        }

        return ret;
    }

    public boolean printBitMap(byte[] bitmap, int attr) {

        int offsetUnit = (attr & 0x00001FFF) / 333;

        Printer.Align align = Printer.Align.LEFT;
        if ((attr & LF_CENTER) == LF_CENTER) {
            align = Printer.Align.CENTER;
        } else if ((attr & LF_RIGHT) == LF_RIGHT) {
            align = Printer.Align.RIGHT;
        }

        boolean ret = true;

        // BitmapFactory returns null for data it cannot decode; bmp.getWidth then throws inside
        // the try, which records Unknown and returns false.
        Bitmap bmp = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

        try {
            mPrinter.printImageBase(bmp, bmp.getWidth(), bmp.getHeight(), align, 0);
            PrinterState pst = printerState();
            ret = (pst == PrinterState.Ok);
        } catch (Exception e) {
            mLastErrorCode = PrinterState.Unknown.getCode();
            ret = false;
            Log.e("PRINT", e.toString());
        }

        return ret;
    }

    /**
     * Renders the text as black monospace lines on a white bitmap 384 wide, then prints it as an
     * image. Each line gets a height of sz * 1.2 and its baseline at i * spacing; with sz 20 and
     * three lines, the bitmap is 72 high with baselines at 24, 48 and 72.
     */
    public boolean printTextLineBmp(int attr, String _text) {
        Log.e("PRINT", "printTextLineBmp\n" + _text);
        // A null _text throws here, outside both try blocks.
        String[] textLines = _text.split("\n");
//Прочитать настройки шрифта
        int sz;
        // Same size mapping as printTextLine: bits 13-14 pick 16, 20, 20 or 26.
        int sz1 = (attr & 0x00006000)>>13;
        Log.e("PRINT", (new Integer(sz1)).toString() + "\n");
        if(sz1 < 1) {
            sz = 16;
        } else if (sz1 < 2) {
            sz = 20;
        } else if (sz1 < 3) {
            sz = 20;
        } else {
            sz = 26;
        }
        Log.e("PRINT", (new Integer(sz)).toString());



        boolean bold = ((attr & LF_BOLD) == LF_BOLD);

        Paint.Align al = Paint.Align.LEFT;
        if ((attr & LF_CENTER) == LF_CENTER) {
            al = Paint.Align.CENTER;
        } else if ((attr & LF_RIGHT) == LF_RIGHT) {
            al = Paint.Align.RIGHT;
        }

//Измерить текст и отмасштабировать если он шире окна
        try {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
            double spacing = sz * 1.2;
            Bitmap bmp = Bitmap.createBitmap(384, (int)(textLines.length * spacing), conf); // this creates a MUTABLE bitmap
            Canvas cv = new Canvas(bmp);
            cv.drawColor(Color.WHITE);
            int i = 0;
            for (String textLine : textLines) {
                i++;
                int y = (int)(i * spacing);
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setColor(Color.BLACK);
                tp.setTextSize(sz);
                tp.setTypeface(Typeface.MONOSPACE);
                // Paint alignment stays LEFT because x, computed below, already places the line.
                tp.setTextAlign(Paint.Align.LEFT);
                tp.setFakeBoldText(bold);
                Rect bounds = new Rect();
                tp.getTextBounds(textLine, 0, textLine.length(), bounds);
                double scale = 0.990;
                // While the line is wider than the bitmap, each pass applies the smaller of the
                // width ratio and the current step value, which starts at 0.99 and drops by 0.01
                // only on passes where the ratio was not smaller; a non-positive scale gives up
                // with false.
                while(bounds.width() > bmp.getWidth()){
                    Log.e("PRINT", "printTextLineBmp bounds" + bounds.width() + " / " + bmp.getWidth() +  ": " + scale);
                    double sc_new = (double)bmp.getWidth()/bounds.width();
                    // scale applied on the next pass
                    double scaleNext;
                    if (sc_new >= scale) {
                        scaleNext = scale - 0.01;
                    } else {
                        scaleNext = scale;
                        scale = sc_new;
                    }
                    if(scale <= 0.) {
                        return false;
                    }
                    tp.setTextScaleX((float)scale);
                    tp.getTextBounds(textLine, 0, textLine.length(), bounds);
                    scale = scaleNext;
                }



        // Centre uses half the spare width and right uses all of it: a 300-wide line gets x 42
        // centred or 84 right-aligned.
        int x;
        if(al == Paint.Align.CENTER)
            x =(bmp.getWidth() - bounds.width())/2;
        else if (al == Paint.Align.RIGHT)
            x =(bmp.getWidth() - bounds.width());
        else
            x = 0;
                Log.e("PRINT", "X = " + bmp.getWidth() + " " + bounds.width() + " " + x + " : " + textLine);
                Log.e("PRINT", "Y = " + bmp.getHeight() + " " + bounds.height() + " " + y + " : " + textLine);
                cv.drawText(textLine, x, y, tp);

            }
            boolean res;
            try {
                // The bitmap already carries each line's alignment, so the image itself is printed
                // left-aligned.
                mPrinter.printImageBase(bmp, bmp.getWidth(), bmp.getHeight(), Printer.Align.LEFT, 0);
                printerState();
                PrinterState pst = printerState();
                Log.w("PRINT", pst.toString());
                res = (pst == PrinterState.Ok);
            } catch (Exception e) {
                mLastErrorCode = PrinterState.Unknown.getCode();
                Log.e("PRINT", e.toString());
                // Always false here, since the error code was just set to Unknown.
                res = mLastErrorCode == PrinterState.Ok.getCode();
            }
            return res;
        } catch (Exception e) {
            Log.e("PRINT", e.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }
    }
}
