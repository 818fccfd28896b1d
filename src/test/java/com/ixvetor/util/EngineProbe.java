package com.ixvetor.util;

/** Reads back the last values the engine stand-in (stubs/native/engine.c) was given. */
final class EngineProbe {
    static native int lastPurchaseStatus();
    static native int lastAsyncStatus();
    static native String lastEvent();
}
