/*
 * Builds the upload payload for a batch of stored events. Each SdkEvent becomes a JSON object with
 * its id, type, timestamp and context, and the batch is wrapped with device, app, user and
 * protection fields. Everything is assembled in one try block, so on a failure the error is logged
 * and the partial or empty object built so far is returned, never null.
 */
package com.brisario.mobileprotect.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.brisario.android.trustkit.utils.VendorIdentifier;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import utrsh.V;

public class JsonReportGenerator {
    public static JSONObject getEventsReportJson(List<SdkEvent> sdkEventList, Context context) {

        String EVENT_CONTEXT = V.a(7361);
        JSONArray sdkEventsArray = new JSONArray();
        JSONObject sdkEventAndContext = new JSONObject();
        try {
            // Set all events data
            for (SdkEvent event: sdkEventList) {
                JSONObject sdkEvent = new JSONObject();
                sdkEvent.put(V.a(7362), event.getEventId());
                sdkEvent.put(V.a(7363), event.getEventType());
                sdkEvent.put(V.a(7364), event.getEventTimeStamp());

                // getEventContextJson builds a new object on each call, so the edits below leave
                // the event's stored map unchanged.
                JSONObject eventContext = event.getEventContext().getEventContextJson();
                // If the context has the EVENT_CONTEXT key, its string value moves under another
                // key as a one-element array: a value "x" becomes ["x"]. Other keys pass through
                // unchanged.
                if (eventContext.has(EVENT_CONTEXT)) {
                    String eventContextValue = eventContext.getString(EVENT_CONTEXT);
                    eventContext.remove(EVENT_CONTEXT);
                    eventContext.put(V.a(7365), new JSONArray(Collections.singletonList(eventContextValue)));
                }
                sdkEvent.put(V.a(7366), eventContext);
                sdkEventsArray.put(sdkEvent);
            }
            // Package info is looked up after the event loop, and its version name and long
            // version code are added to the payload.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            sdkEventAndContext.put(V.a(7367), sdkEventsArray);
            sdkEventAndContext.put(V.a(7368), VendorIdentifier.getOrCreate(context));
            sdkEventAndContext.put(V.a(7369), context.getPackageName());
            sdkEventAndContext.put(V.a(7370), V.a(7371));
            sdkEventAndContext.put(V.a(7372), Build.VERSION.RELEASE);
            sdkEventAndContext.put(V.a(7373), packageInfo.versionName);
            // This is the current time in whole seconds since the epoch, while event timestamps
            // are copied as stored.
            sdkEventAndContext.put(V.a(7374), (new Date().getTime())/1000);
            sdkEventAndContext.put(V.a(7375), V.a(7376));
            // A fresh random UUID is made on each call, so every generated report gets its own id.
            sdkEventAndContext.put(V.a(7377), UUID.randomUUID().toString());
            sdkEventAndContext.put(V.a(7378), MobileProtect.INSTANCE.getUserData().getUserIdentifier());
            sdkEventAndContext.put(V.a(7379), MobileProtect.INSTANCE.isAntiFraudEnabled());
            sdkEventAndContext.put(V.a(7380), packageInfo.getLongVersionCode());

        } catch (Exception e) {
            Log.d(V.a(7381), e.getMessage());
        }

        return sdkEventAndContext;
    }
}
