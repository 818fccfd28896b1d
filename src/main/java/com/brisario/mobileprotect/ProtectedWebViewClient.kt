/*
 * Screens every resource a WebView loads against a host whitelist taken from the
 * skimming-protection config. Both WebView interception overloads pass through one private helper.
 * That helper runs isAllowed on the URL and, when the blocking flag permits, returns an empty
 * response; otherwise it defers to the base WebViewClient through a lambda. isAllowed caches each
 * verdict and, the first time a host fails, logs an unauthorized-request event on a background
 * coroutine scope. The whitelist is read once at construction, so the configuration must be in
 * place before the client is created.
 */
package com.brisario.mobileprotect

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.io.ByteArrayInputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import strings.StringDecoder

/**
 * Custom WebViewClient for controlling and monitoring web resource requests in a protected WebView environment.
 * This class provides functionality to block requests to unauthorized hosts, log unauthorized access attempts,
 * and maintain a cache of allowed and unauthorized hosts.
 */
class ProtectedWebViewClient: WebViewClient() {
    /**
     * IO scope backed by a SupervisorJob, so one failed event-logging job does not cancel the
     * others launched from here.
     */
    internal val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Marks hosts that have already triggered an unauthorized-request event; only the key matters,
     * the Boolean value is just a marker.
     */
    private val unauthorizedHosts = ConcurrentHashMap<String, Boolean>()
    /**
     * Verdict cache keyed by the full URL string rather than the host, so two URLs on the same
     * host are each evaluated once. Concurrent maps are used because WebView calls
     * shouldInterceptRequest off the main thread.
     */
    private val hostCache = ConcurrentHashMap<String, Boolean>(256)
    private val blocking = false

    private val whitelistedHosts: List<String> =
        MobileProtect._config.individualConfigMap[MobileProtectConfig.SKIMMING_PROTECTION]
            ?.exceptionList
            ?.map { extractHost(it) }
            ?: emptyList()

    @Deprecated(message = "Use shouldInterceptRequest(WebView, WebResourceRequest) instead.")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // The legacy overload supplies the raw URL string and defers to the matching super call
        // through the lambda.
        return shouldInterceptRequest(view?.context, url) { authorizeRequest(view, url) }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return shouldInterceptRequest(view?.context, request?.url?.toString()) { authorizeRequest(view, request) }
    }

    private fun authorizeRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    private fun authorizeRequest(view: WebView?, url: String?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, url)
    }

    private fun shouldInterceptRequest(context: Context?, url: String?, authorizeRequest: () -> WebResourceResponse?): WebResourceResponse? {
        // isAllowed runs before blocking is consulted, so every non-null URL is checked, cached
        // and possibly logged even when nothing is blocked.
        return if (url !== null && !isAllowed(context, url) && blocking) {
            createBlockedResponse()
        } else {
            authorizeRequest()
        }
    }

    private fun isAllowed(context: Context?, url: String): Boolean {
        // A cached verdict returns at once; only a cache miss extracts the host and scans the
        // whitelist.
        return hostCache[url] ?: run {
            val host = extractHost(url).lowercase()
            // A host is allowed if it is whitelisted itself or is a subdomain of a whitelisted host
            val isAllowed = whitelistedHosts.contains(host) || whitelistedHosts.any { whitelisted ->
                host == whitelisted || host.endsWith("${StringDecoder.decode(963)}$whitelisted")
            }
            hostCache[url] = isAllowed
            // Only the first failing URL for a given host records that host and reports it; later
            // failing URLs on the same host skip the event.
            if (!isAllowed && !unauthorizedHosts.containsKey(host)) {
                unauthorizedHosts[host] = true
                // Event delivery is launched on appScope so the WebView's request thread is not
                // held up by logging.
                appScope.launch {
                    SdkEvent.logNewEvent(MPEvent.WebViewUnauthorizedRequestDetected(host), context)
                }
            }
            isAllowed
        }
    }

    /**
     * Falls back to the raw input when it cannot be parsed as a URL, so callers always get a
     * non-null string to compare.
     */
    private fun extractHost(url: String): String {
        return try {
            URL(url).host
        } catch (e: MalformedURLException) {
            url
        }
    }

    /**
     * Zero-byte body with no encoding, so the WebView receives an empty resource in place of the
     * real one.
     */
    private fun createBlockedResponse(): WebResourceResponse {
        val emptyStream = ByteArrayInputStream(ByteArray(0))
        return WebResourceResponse(StringDecoder.decode(961), null, emptyStream)
    }
}
