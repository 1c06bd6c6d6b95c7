/*
 * Holds the engine's logging switch and optional print sinks in a lazily created singleton,
 * mirroring each setting into native code. The log flag goes to both the Java Logger and the
 * native side, and reset re-sends it once the library is loaded. Setting a printer registers a
 * native print hook and passing null removes it. printForCPP and printErrorForCPP hand text to
 * whichever printer is set and drop it otherwise.
 */
package com.dorviria.xeengine;

import com.dorviria.test.Logger;

public final class  XELogger {
    private static class _Holder {
        static XELogger instance = new XELogger();
    }

    public static XELogger getInstance() {
        return _Holder.instance;
    }

    private boolean loggable = false;

    public void setLogEnable(boolean enable) {
        loggable = enable;
        Logger.setEnable(loggable);

        // Native failures, such as UnsatisfiedLinkError before the library loads, are swallowed so
        // the Java-side flag still takes effect.
        try {
            nativeSetLogEnable(loggable);
        } catch (Throwable throwable) {
            // do nothing
        }
    }

    void reset() {
        setLogEnable(loggable);
    }

    private native void nativeSetLogEnable(boolean enable);


    public interface Printer {
        void print(String log);
    }
    private Printer printPrinter;
    private Printer errorPrinter;

    public void setPrintPrinter(Printer printPrinter) {
        this.printPrinter = printPrinter;
        if (null != this.printPrinter) {
            nativeSetPrintFunc();
        } else {
            nativeCleanPrintFunc();
        }
    }

    private native void nativeSetPrintFunc();

    public void setErrorPrinter(Printer errorPrinter) {
        this.errorPrinter = errorPrinter;
        if (null != this.errorPrinter) {
            nativeSetPrintErrorFunc();
        } else {
            nativeCleanPrintErrorFunc();
        }
    }

    private native void nativeSetPrintErrorFunc();
    private native void nativeCleanPrintFunc();
    private native void nativeCleanPrintErrorFunc();

    public static void printForCPP(String log) {
        Printer printer = getInstance().printPrinter;
        if (null != printer) {
            printer.print(log);
        }
    }

    public static void printErrorForCPP(String log) {
        Printer printer = getInstance().errorPrinter;
        if (null != printer) {
            printer.print(log);
        }
    }
}
