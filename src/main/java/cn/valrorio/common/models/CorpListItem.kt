package cn.valrorio.common.models

/**
 * 企业列表项
 */
data class CorpListItem(
        var status: Int = 0,
        var registerNumber: String = ""
)
