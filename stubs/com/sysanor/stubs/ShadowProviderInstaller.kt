package com.sysanor.stubs

import android.content.Context
import com.google.android.gms.security.ProviderInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services, a host app that Robolectric lacks: installIfNeeded returns
 * as it does where Play services is present and its security provider is current.
 */
@Implements(ProviderInstaller::class)
class ShadowProviderInstaller {
    companion object {
        @JvmStatic
        @Implementation
        fun installIfNeeded(context: Context) = Unit
    }
}
