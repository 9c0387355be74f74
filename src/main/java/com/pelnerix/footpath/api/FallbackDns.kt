/*
 * Resolves hostnames for OkHttp, on Android O and newer through a dnsjava resolver that combines
 * the system default with three public servers, otherwise through the system resolver. Setup runs
 * once, on the first lookup. Any setup or lookup failure sets systemFallback, after which every
 * later lookup goes straight to Dns.SYSTEM.
 */
package com.pelnerix.footpath.api

import android.os.Build
import okhttp3.Dns
import org.xbill.DNS.Address
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import timber.log.Timber
import java.net.InetAddress

class FallbackDns : Dns {
    private var initialized = false
    private var systemFallback = false

    override fun lookup(hostname: String): List<InetAddress> {
        if (!initialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Initialize the DNS resolvers once; the default
                    // resolver set here is used by the lookup below.
                    val resolver =
                        ExtendedResolver(
                            arrayOf(
                                Lookup.getDefaultResolver(),
                                SimpleResolver("1.1.1.1"),
                                SimpleResolver("8.8.8.8"),
                                SimpleResolver("8.8.4.4")
                            )
                        )
                    // This replaces the process-wide dnsjava default, so Address.getAllByName
                    // below uses the combined resolver.
                    Lookup.setDefaultResolver(resolver)
                } catch (e: Exception) {
                    Timber.w("Couldn't initialize custom DNS resolvers $e")
                    systemFallback = true
                }
            } else {
                systemFallback = true
            }

            initialized = true
        }

        if (!systemFallback) {
            try {
                return Address.getAllByName(hostname).toList()
            } catch (e: Exception) {
                Timber.w("DNS error $e")
                // One failed lookup disables the custom resolver for this instance; the same
                // hostname is retried by the system resolver below.
                systemFallback = true
            }
        }

        return Dns.SYSTEM.lookup(hostname)
    }
}
