/*
 * Runs the Play services provider install in a coroutine on the given scope. It then logs whether
 * the provider was already current, was changed by the install, or could not be installed. The
 * head of the provider list is read before launch and again after the install, and the two are
 * compared. The returned Job lets the caller wait for or cancel the check.
 */
package com.brisario.mobileprotect.remediations

import android.app.Application
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.ProtectionItem
import com.google.android.gms.security.ProviderInstaller
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object SecurityProviderInstaller : ProtectionItem() {

    override val protectionItem: String = MobileProtectConfig.TLS_PROVIDER_SECURITY

    fun initializeAsync(scope: CoroutineScope, appContext: Application): Job {
        // Captured on the calling thread before the coroutine starts, so it reflects the state
        // before any install.
        val initialSecurityProvider = Security.getProviders().firstOrNull()
        return scope.launch {
            try {
                ProviderInstaller.installIfNeeded(appContext)

                val updatedSecurityProvider = Security.getProviders().firstOrNull()
                // The same name, info and version at the head of the provider list, or no
                // provider before and after, means the install left the provider unchanged.
                val isUpToDate =
                    if (initialSecurityProvider != null && updatedSecurityProvider != null) {
                        initialSecurityProvider.name == updatedSecurityProvider.name &&
                            initialSecurityProvider.info == updatedSecurityProvider.info &&
                            initialSecurityProvider.version == updatedSecurityProvider.version
                    } else {
                        initialSecurityProvider == null && updatedSecurityProvider == null
                    }

                if (isUpToDate) {
                    SdkEvent.logNewEvent(MPEvent.SecurityProvider.UpToDate, appContext)
                } else {
                    SdkEvent.logNewEvent(MPEvent.SecurityProvider.UpdatedByMp, appContext)
                }
            } catch (e: Exception) {
                SdkEvent.logNewEvent(MPEvent.SecurityProvider.Outdated, appContext)
            }
        }
    }
}
