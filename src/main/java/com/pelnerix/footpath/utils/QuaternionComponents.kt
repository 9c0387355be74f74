/*
 * Holds the axis and angle theta that Quaternion.toAxisAngle returns, with value equality.
 */
package com.pelnerix.footpath.utils

/**
 * Axis-Angle Class
 */
class QuaternionComponents(
    val axis: Vector3,
    val theta: Float
) {
    override fun equals(other: Any?) = when {
        this === other -> true
        // Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        other is QuaternionComponents -> axis == other.axis && theta.compareTo(other.theta) == 0
        else -> false
    }

    override fun hashCode(): Int {
        var result = axis.hashCode()
        result = 31 * result + theta.hashCode()

        return result
    }

    override fun toString() = "QuaternionComponents(axis=$axis, theta=$theta)"
}
