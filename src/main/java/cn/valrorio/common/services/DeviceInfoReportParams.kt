package cn.valrorio.common.services

/**
 * 设备信息上报参数
 */
data class DeviceInfoReportParams(
    val userId: Long,
    val location: String,
    val platform: String,
    val vendor: String,
    val system: String,
    val uuid: String,
    val cid: String,
    val hmToken: String,
    val idfa: String,
    val imei: String,
    val version: String
)
