/*
 * A NativeActivity that, after the standard setup, initializes vcgooglebilling and then
 * vcwebbridge with itself.
 */
package com.ixvetor.myteam2k26v2;

import android.app.NativeActivity;
import android.os.Bundle;

import com.ixvetor.util.vcgooglebilling;
import com.ixvetor.util.vcwebbridge;

public class gameactivity extends NativeActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        vcgooglebilling.initialize(this);
        vcwebbridge.initialize(this);
    }
}
