/*
 * Loads a native library named by a decoded string on each getInstance call, then returns the
 * single shared instance.
 */
package com.ixvetor.util;

import strings.StringDecoder;

public class vcbootbridge
{
    private static final vcbootbridge Instance = new vcbootbridge();

    public static vcbootbridge getInstance()
    {
        System.loadLibrary(StringDecoder.decode(5331));
        return Instance;
    }
}
