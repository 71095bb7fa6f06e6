package cn.valrorio.discover.pages.discover.vin_records.components.error

/**
 * VIN 错误列表分页结果
 */
internal data class VinErrorListResult(
    val list: List<VinErrorItem> = emptyList(),
    /** 是否已是最后一页 */
    val isLastPage: Boolean = true,
)
