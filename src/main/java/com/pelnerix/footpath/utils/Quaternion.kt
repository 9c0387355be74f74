package com.pelnerix.footpath.utils

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A quaternion is a 4-tuple of real numbers, often written as q= w+xi+yj+zk, where 1,i,j,k form a basis of R4. The numbers w, x, y, and z are sometimes called the quaternion's scalar, real, first, or 1-st component, respectively; and x, y, and z the quaternion's vector, imaginary, second, third, or 2-nd, 3-rd, and 4-th component, respectively.
 *
 * @property x imaginary i
 * @property y imaginary j
 * @property z imaginary k
 */
class Quaternion(
    private val w: Float,
    val x: Float,
    val y: Float,
    val z: Float
) {
    /**
     * Convert Quaternion to Euler Angles
     *
     * @return Attitude[roll, pitch, yaw] in Radians
     */
    fun toEulerAngles(): Attitude {
        val yaw = atan2(2 * (x * y + w * z), 1 - 2 * (y * y + z * z))
        val roll = atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y))
        // asin needs its argument in [-1, 1], which holds for a unit quaternion. ±1 is the ±90°
        // pitch case.
        val pitch = asin(2 * (w * y - x * z))

        return Attitude(roll, pitch, yaw)
    }

    /**
     * Perform Axis-Angle Conversion
     *
     * @return (axis, theta) in Radians
     */
    fun toAxisAngle(): QuaternionComponents {
        // w must lie in [-1, 1]. For the identity (w = 1) theta is 0, so 1/sin(0) is infinite and
        // the axis becomes NaN or infinite.
        val theta = 2 * acos(w)
        val axis = Vector3(x, y, z)
            .scale(1 / sin(theta / 2))

        return QuaternionComponents(axis, theta)
    }

    /**
     * For a unit quaternion the conjugate is also its inverse.
     */
    fun conjugate() = Quaternion(w, -x, -y, -z)

    /**
     * Multiply two Quaternions together w1w2 - x1x2 - y1y2 - z1z2 + (w1x2 + x1w2 + y1z2 - z1y2)i + (w1y2 - x1z2 + y1w2 + z1x2)j + (w1z2 + x1y2 - y1x2 + z1w2)k
     */
    fun multiply(q: Quaternion): Quaternion {
        // This is the Hamilton product, which is not commutative. For example, i·j = k but j·i =
        // -k.
        return Quaternion(
            w * q.w - x * q.x - y * q.y - z * q.z,
            w * q.x + x * q.w + y * q.z - z * q.y,
            w * q.y + y * q.w + z * q.x - x * q.z,
            w * q.z + z * q.w + x * q.y - y * q.x
        )
    }

    /**
     * Quaternions are sometimes normalized.[6] A versor (also called a unit quaternion)[4] is a quaternion of absolute value 1, that is, qq*=|q|=1.
     * The product of two versors is again a versor. For example, the quaternions ±i, ±j, ±k and the elements of the quaternion group are versors.
     * Any quaternion can be written as the product of a positive real number and a versor. The real number is unique and equals the absolute value of the quaternion,
     * the versor is unique to the quaternion, and is unrelated to the previous absolute value.
     */
    fun normalize(): Quaternion {
        // A zero quaternion gives an infinite factor and NaN components. For example, (2,0,0,0)
        // becomes (1,0,0,0).
        var norm = 1 / sqrt(x * x + y * y + z * z + w * w)

        return Quaternion(w * norm, x * norm, y * norm, z * norm)
    }

    /**
     * @return q =P(q)+swing
     */
    fun swingTwistDecompose(twistAxis: Vector3): SwingTwistComponents {
        val proj = Vector3(x, y, z).scaleByDot(twistAxis)

        val norm = 1 / sqrt(proj.x * proj.x + proj.y * proj.y + proj.z * proj.z + w * w)
        val twist = Quaternion(w * norm, proj.x * norm, proj.y * norm, proj.z * norm)

        // The twist is normalized, so its conjugate is its inverse, and swing·twist equals this
        // quaternion.
        val swing = this.multiply(twist.conjugate())

        return SwingTwistComponents(swing, twist)
    }

    override fun equals(other: Any?) = when {
        this === other -> true
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        other is Quaternion -> w.compareTo(other.w) == 0 && x.compareTo(other.x) == 0 &&
                y.compareTo(other.y) == 0 && z.compareTo(other.z) == 0
        else -> false
    }

    override fun hashCode(): Int {
        var result = w.hashCode()
        result = 31 * result + x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()

        return result
    }

    override fun toString() = "Quaternion(w=$w, x=$x, y=$y, z=$z)"
}
