/*
 * Holds one position reading: latitude, longitude, altitude, accuracy and speed, all as Double.
 */
package cn.valrorio.common.services

data class NativeCoordinate(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Double,
    val speed: Double,
)
