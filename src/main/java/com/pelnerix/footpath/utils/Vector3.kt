package com.pelnerix.footpath.utils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

data class Vector3(
  val x: Float,
  val y: Float,
  val z: Float
) {

  /**
   * The angle is multiplied by PI/180, so it is taken in degrees. A unit axis gives a unit
   * quaternion.
   */
  fun toQuaternion(radiansOut: Float): Quaternion {
    // Multiply vector by sin(angle/2)
    val radiansIn = radiansOut * PI.toFloat() / 180f
    val qxyz = this.scale(sin(radiansIn.toDouble() / 2.0).toFloat())
    val qw = cos(radiansIn.toDouble() / 2.0).toFloat()
    return Quaternion(qw, qxyz.x, qxyz.y, qxyz.z)
  }

  fun scale(scalar: Float): Vector3 {
    return Vector3(x * scalar, y * scalar, z * scalar)
  }

  fun rotate(q: Quaternion): Vector3 {
    // Treat the vector as a pure quaternion and conjugate it by the rotation
    val vector = Quaternion(0f, x, y, z)
    // The conjugate comes first, so swapping the order rotates the opposite way.
    val rotated = q.conjugate().multiply(vector).multiply(q)
    return Vector3(rotated.x, rotated.y, rotated.z)
  }

  // Scales v by the dot product of this vector and v
  infix fun scaleByDot(v: Vector3): Vector3 {
    // For a unit v this projects this vector onto v.
    return v.scale(0f + x * v.x + y * v.y + z * v.z)
  }
}
