/*
 * Internal model of a whole comparison detection report: inspector details, date, bill, and
 * per-category lists of sections.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

/**
 * Inspector fields are flat here, not a ComparePerson; each category list defaults to empty, so an
 * absent category has no sections.
 */
internal data class CompareReport(
    val type: String = "",
    /** 检测人员 */
    val detectionPerson: String = "",
    val detectionPersonId: Long = 0,
    val detectionPersonPortrait: String = "",
    /** 检测日期 */
    val detectionDate: String = "",
    val bill: CompareBill = CompareBill(),
    // 骨架
    val skeleton: List<CompareSection> = emptyList(),
    // 外观
    val facade: List<CompareSection> = emptyList(),
    // 内饰
    val interior: List<CompareSection> = emptyList(),
    val water: List<CompareSection> = emptyList(),
    val fire: List<CompareSection> = emptyList(),
    val iptpart: List<CompareSection> = emptyList(),
    val electrical: List<CompareSection> = emptyList(),
    // 路试
    val roadtest: List<CompareSection> = emptyList(),
)
