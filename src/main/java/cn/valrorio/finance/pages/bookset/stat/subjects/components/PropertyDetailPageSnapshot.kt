package cn.valrorio.finance.pages.bookset.stat.subjects.components

/** 属性明细页的快照，按 (bsId, code) 匹配时复用，仅保存在内存中，进程被杀后丢失。 */
internal data class PropertyDetailPageSnapshot(
    val bsId: Long,
    val code: String,
    val navTitle: String,
    val routeData: PropertyDetailRouteData,
    val queryParam: PropertyDetailParam,
    val pageInfo: PropertyDetailPageInfo,
    val subjects: List<PropertyDetailRow>,
    val dates: List<String>,
)
