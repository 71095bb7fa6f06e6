/*
 * Immutable VIN error record state; each field defaults to zero, empty text, an empty list or
 * default car info.
 */
package cn.valrorio.discover.pages.discover.vin_error

data class VinErrorUiState(
    val errId: Int = 0,
    val failReason: String = "",
    val vin: String = "",
    val car: VinErrorCarInfo = VinErrorCarInfo(),
    val remarks: String = "",
    val imgList1: List<String> = emptyList(),
    val imgList2: List<String> = emptyList(),
    val imgList3: List<String> = emptyList()
)
