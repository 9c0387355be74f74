/*
 * Holds an orientation as roll, pitch and yaw float values.
 */
package com.pelnerix.footpath.utils

data class Attitude(val roll: Float, val pitch: Float, val yaw: Float)
