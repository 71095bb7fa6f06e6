package cn.valrorio.finance.pages.bookset.subjects.setting

/**
 * 当前账套的基本信息。
 */
internal data class SettingBooksetInfo(
    val bsId: Long = 0,
    val booksetRule: Int = 0,
    val booksetName: String = "",
)
