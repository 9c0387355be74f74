/*
 * Reads the battery charge fraction and charging state from the sticky battery-changed broadcast,
 * which batteryIntent fetches afresh each time it is read.
 */
package com.pelnerix.footpath.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatus(private val context: Context) {
    /**
     * A null receiver just returns the sticky battery broadcast, read again on every access so
     * that each reading is current.
     */
    private val batteryIntent get() = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    private fun readStatus() = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

    fun getChargeFraction() = batteryIntent?.let {
        val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A zero scale would divide by zero, so it returns -1, the same result as a missing
        // broadcast; level 45 with scale 100 gives 0.45.
        if (scale == 0) return@let -1.0F
        level.toFloat() / scale
    } ?: -1.0F

    /**
     * Each readStatus call fetches the broadcast again, so the two checks may see different
     * readings.
     */
    fun isCharging() = readStatus() == BatteryManager.BATTERY_STATUS_CHARGING || readStatus() == BatteryManager.BATTERY_STATUS_FULL
    fun isDischarging() = readStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING
    fun isFull() = readStatus() == BatteryManager.BATTERY_STATUS_FULL
}
