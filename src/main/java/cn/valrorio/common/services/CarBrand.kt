/*
 * Immutable record of pinpaiId, pinpaiLogo and pinpai, plus an optional raw map.
 */
package cn.valrorio.common.services

data class CarBrand(
    val pinpaiId: String,
    val pinpaiLogo: String,
    val pinpai: String,
    val rawData: Map<String, Any?> = emptyMap()
)
