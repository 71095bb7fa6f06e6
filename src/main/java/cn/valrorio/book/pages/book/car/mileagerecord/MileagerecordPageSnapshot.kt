package cn.valrorio.book.pages.book.car.mileagerecord

/**
 * 里程记录页面状态快照。
 *
 * 快照只用于单次恢复，取出后即从缓存中移除。
 */
internal data class MileagerecordPageSnapshot(
    val currentTab: Int,
    val mileagerecord: MileagerecordData,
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
