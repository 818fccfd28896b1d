/*
 * Singleton that starts the MobileProtect SDK from the Application and passes it the user id.
 * onCreate gets the vcbootbridge instance, attaches native code, then initializes the SDK from an
 * XML resource and sets Inited.
 */
package com.ixvetor.util;

import android.app.Application;

import com.brisario.mobileprotect.MobileProtect;
import com.ixvetor.myteam2k26v2.R;

import strings.StringDecoder;

public class vcmobileprotect
{
    static { StringDecoder.initStaticFields(vcmobileprotect.class, 153); }

    private static final vcmobileprotect Instance = new vcmobileprotect();
    private static boolean Inited = false;

    public static vcmobileprotect getInstance()
    {
        return Instance;
    }

    private static native boolean IsSandBox();

    private static native String GetToken();

    private static native boolean Attach();

    private static native void Detach();

    private vcmobileprotect()
    {
    }

    public void onCreate( Application app)
    {
        vcbootbridge.getInstance();
        Attach();

        MobileProtect.init(app, R.xml.mobileprotect);
        Inited = true;
    }

    public static void SetUserId(String uid)
    {
        // Calls made before onCreate are dropped, not queued.
        if( !Inited )
            return;

        MobileProtect.setUserIdentifier(uid);
    }
}
