/*
 * Immutable system description of a device, serialized by its toJson extension.
 */
package cn.valrorio.common.services

data class DeviceSystemInfo(
    val platform: String,
    val vendor: String,
    val model: String,
    val brand: String,
    val language: String,
    val version: String
)
