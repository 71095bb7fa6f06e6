package cn.valrorio.common.services

/**
 * 车辆/行驶证 OCR 识别选项。
 */
data class RecognizeOptions(
    val onlyTake: Boolean = false,
    val type: String = "",
    val onlyDrivingLicense: Boolean = false,
    val nativeCrop: Boolean = false
)
