package cn.valrorio.common.models

/**
 * 通用选择回传
 */
data class CashbookSelectorContactResultModel(
    val version: Long = 0L,
    val event: String = "",
    val result: Map<String, Any?> = emptyMap()
)
