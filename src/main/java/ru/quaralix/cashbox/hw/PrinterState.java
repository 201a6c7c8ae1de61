/*
 * Lists printer conditions, each with its own integer code, and maps raw status values reported by
 * the device onto them.
 */
package ru.quaralix.cashbox.hw;

enum PrinterState {
    Ok(0),
    Busy(1),
    OutOfPaper(2),
    Overheat(3),
    TimeOut(4),
    Malfunction(5),
    NoInstalledFont(6),
    BufferOverFlow(7),
    Unknown(8);

    private int code;

    PrinterState(int val) {
        code = val;
    }

    public int getCode() {
        return code;
    }

    /**
     * Raw device codes differ from the enum's own codes: 1 maps to Malfunction (code 5) and 138 to
     * OutOfPaper (code 2); any unlisted value maps to Unknown.
     */
    public static PrinterState getByCode(int code) {
        switch(code) {
            case 0:
                return PrinterState.Ok;
            case 1:
                return PrinterState.Malfunction;
            case 6:
                return PrinterState.BufferOverFlow;
            case 138:
                return PrinterState.OutOfPaper;
            case 139:
                return PrinterState.Overheat;
        }

        return PrinterState.Unknown;
    }
}
