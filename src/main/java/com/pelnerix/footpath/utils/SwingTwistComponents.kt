/*
 * Pairs a swing quaternion with a twist quaternion as one value.
 */
package com.pelnerix.footpath.utils

data class SwingTwistComponents(val swing: Quaternion, val twist: Quaternion)
