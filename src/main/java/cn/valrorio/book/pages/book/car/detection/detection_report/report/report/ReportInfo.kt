/*
 * Holds one detection report as an immutable value and turns it into a string-keyed map. Every
 * field has an empty or zero default, so a report can be built from any subset of values. withType
 * gives a changed copy, and toPayload sends the bill and each section list through their own
 * toPayload methods.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

/**
 * As a data class, equality and copy cover every constructor field, and the bill default builds a
 * new ReportBill for each instance.
 */
internal data class ReportInfo(
    val token: String = "",
    val number: String = "",
    val type: String = "",
    val pdf: String = "",
    val pdf2: String = "",
    val url: String = "",
    val detectionPersonId: Long = 0L,
    val detectionPerson: String = "",
    val detectionIdentity: String = "",
    val detectionDate: String = "",
    val bill: ReportBill = ReportBill(),
    val skeleton: List<ReportSection> = emptyList(),
    val skeletonImg: String = "",
    val facade: List<ReportSection> = emptyList(),
    val facadeImg: String = "",
    val interior: List<ReportSection> = emptyList(),
    val interiorImg: String = "",
    val water: List<ReportSection> = emptyList(),
    val fire: List<ReportSection> = emptyList(),
    val iptpart: List<ReportSection> = emptyList(),
    val electrical: List<ReportSection> = emptyList(),
    val roadtest: List<ReportSection> = emptyList()
) {
    /**
     * copy is shallow, so the new report shares the same bill and section lists as the original.
     */
    fun withType(nextType: String): ReportInfo = copy(type = nextType)

    /**
     * Keys match the property names exactly, entries keep this order, and an empty section list
     * stays an empty list.
     */
    fun toPayload(): Map<String, Any?> = mapOf(
        "token" to token,
        "number" to number,
        "type" to type,
        "pdf" to pdf,
        "pdf2" to pdf2,
        "url" to url,
        "detectionPersonId" to detectionPersonId,
        "detectionPerson" to detectionPerson,
        "detectionIdentity" to detectionIdentity,
        "detectionDate" to detectionDate,
        "bill" to bill.toPayload(),
        "skeleton" to skeleton.map(ReportSection::toPayload),
        "skeletonImg" to skeletonImg,
        "facade" to facade.map(ReportSection::toPayload),
        "facadeImg" to facadeImg,
        "interior" to interior.map(ReportSection::toPayload),
        "interiorImg" to interiorImg,
        "water" to water.map(ReportSection::toPayload),
        "fire" to fire.map(ReportSection::toPayload),
        "iptpart" to iptpart.map(ReportSection::toPayload),
        "electrical" to electrical.map(ReportSection::toPayload),
        "roadtest" to roadtest.map(ReportSection::toPayload)
    )
}
