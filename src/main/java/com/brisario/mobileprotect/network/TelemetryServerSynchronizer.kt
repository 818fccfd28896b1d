/*
 * Uploads stored SDK events to a telemetry server on a timer. scheduleExecution runs this
 * TimerTask on a single-thread scheduler. Each run reads every stored event, builds a JSON report,
 * sends it with the API key in a request header, and deletes those events only if the server
 * answers below 400. On failure the events stay in the database and are sent again on the next
 * run.
 */
package com.brisario.mobileprotect.network

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.model.MobileProtectDbHandler
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import strings.StringDecoder

private const val INVALID_STATUS_CODE = 0

class TelemetryServerSynchronizer(private val context: Context, private val mobileProtectApiKey: String) : TimerTask() {

    override fun run() {
        this.sendEvents()
    }

    fun sendEvents(){
        val dbHandler = MobileProtectDbHandler.getInstance(context)
        // The !! throws if the handler returns null, and an empty list ends the run without any
        // network call.
        val eventList = dbHandler.getAllSdkEvents()!!
        if (eventList.isEmpty())
            return

        val report = JsonReportGenerator.getEventsReportJson(eventList, context)!!
        val serverCode = sendEventListToServer(report, StringDecoder.decode(1210), mobileProtectApiKey)
        // -1 means the request threw. For example, 204 deletes the batch, while 500 keeps it for
        // the next run.
        if (serverCode != -1 && serverCode < 400) {
            Log.d(StringDecoder.decode(1212), StringDecoder.decode(1211) + serverCode + StringDecoder.decode(1213))
            // Only the list read at the start is deleted, so events inserted during the upload
            // remain for the next run.
            dbHandler.deleteMultipleSdkEvents(eventList)
        } else {
            Log.d(StringDecoder.decode(1212), StringDecoder.decode(1211) + serverCode + StringDecoder.decode(1214))
        }
    }

    fun scheduleExecution() {
        // The first run is 30 s after this call, and each later run starts 30 s after the previous
        // one ends. If a run throws, the scheduler suppresses all later runs.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(this, 30, 30, TimeUnit.SECONDS)
    }

    private fun sendEventListToServer(eventListJson: JSONObject, serverUrl: String, mobileProtectApiKey: String): Int {
        // Stays -1 whenever any step below throws.
        var responseCode = -1
        try {
            val connection = FirebasePerfUrlConnection.instrument(URL(serverUrl).openConnection()) as HttpURLConnection
            connection.apply {
                requestMethod = StringDecoder.decode(1203)
                setRequestProperty(StringDecoder.decode(1204), StringDecoder.decode(1201) + mobileProtectApiKey)
                setRequestProperty(StringDecoder.decode(1205), StringDecoder.decode(1206))
                doOutput = true
                outputStream.writer().buffered().use {
                    it.write(eventListJson.toString())
                    it.flush()
                }
                // Reading responseCode completes the request and blocks until the server answers.
                responseCode = connection.responseCode
                connection.disconnect()
            }
        } catch (e: Throwable) {
            Log.d(StringDecoder.decode(1209), e.message ?: StringDecoder.decode(1208))
        }
        return responseCode
    }
}
