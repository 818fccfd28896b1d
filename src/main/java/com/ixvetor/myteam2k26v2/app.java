/*
 * On creation, the application passes itself to the vcmobileprotect, vcfirebase and
 * vcfirebasemessagingservice instances, in that order.
 */
package com.ixvetor.myteam2k26v2;

import android.app.Application;

import com.ixvetor.util.vcfirebase;
import com.ixvetor.util.vcfirebasemessagingservice;
import com.ixvetor.util.vcmobileprotect;

public class app extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        vcmobileprotect.getInstance().onCreate(this);
        vcfirebase.getInstance().onCreate(this);
        vcfirebasemessagingservice.getInstance().onCreate(this);
    }
}
