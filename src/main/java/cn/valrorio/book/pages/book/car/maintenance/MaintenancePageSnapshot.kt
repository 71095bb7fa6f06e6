/*
 * Holds one immutable record of a maintenance page's tab, form data, links, images, save and
 * modify flags, and share selector state.
 */
package cn.valrorio.book.pages.book.car.maintenance

internal data class MaintenancePageSnapshot(
    val currentTab: Int,
    val maintenance: MaintenanceData,
    val link: String,
    val pdfUrl: String,
    val imgList: List<String>,
    val isSave: Boolean,
    val isModify: Boolean,
    val shareItems: List<String>,
    val shareSelectorConfirmed: Boolean,
    val shareSelectorCallbackId: String,
    val overviewAuth: Boolean,
    val formInitialized: Boolean
)
