/*
 * Publishes whether a network is reachable as LiveData, and listens to ConnectivityManager only
 * while observers are active. onActive registers one shared callback and onInactive unregisters
 * it, so the two must stay paired. Each callback event posts true or false, and no value exists
 * until the first event arrives.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.lifecycle.LiveData

class ConnectivityLiveData(private val context: Context) : LiveData<Boolean>() {

    private val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    /**
     * A single callback instance is kept so that onInactive can unregister the same object that
     * onActive registered.
     */
    private val networkCallback = object :
            ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            setConnected(connected = true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            setConnected(connected = false)
        }

        override fun onUnavailable() {
            super.onUnavailable()
            setConnected(connected = false)
        }
    }

    /**
     * postValue is used rather than setValue because network callbacks arrive off the main thread.
     */
    private fun setConnected(connected: Boolean) {
        postValue(connected)
    }

    override fun onActive() {
        // From API 24 only the system default network is tracked. Older releases listen to any
        // network with cellular, Wi-Fi or Ethernet transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            val requestBuilder = NetworkRequest.Builder()

            requestBuilder.addTransportType(
                    NetworkCapabilities.TRANSPORT_CELLULAR
            )
            requestBuilder.addTransportType(
                    NetworkCapabilities.TRANSPORT_WIFI
            )
            requestBuilder.addTransportType(
                    NetworkCapabilities.TRANSPORT_ETHERNET
            )
            connectivityManager.registerNetworkCallback(
                    requestBuilder.build(),
                    networkCallback
            )
        }
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
