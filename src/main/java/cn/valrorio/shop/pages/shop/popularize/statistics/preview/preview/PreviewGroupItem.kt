package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import cn.valrorio.shop.services.PreviewRecord

/** 以日期为单位分组的访问记录。 */
data class PreviewGroupItem(
    val date: String = "", val records: List<PreviewRecord> = emptyList()
)
