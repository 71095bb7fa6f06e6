/*
 * Holds the immutable state of a vehicle detection report screen and derives what the screen shows
 * or passes on: preview or final labels, the detector's name and portrait, flattened item lists
 * for each section, a completion summary and route parameter maps. Most derived values read the
 * section lists in info. Because the class is a data class, any change means a new copy with every
 * getter recomputed. tipContent grades each section's first entry through sectionProgress, and
 * both route builders serialize the same lists through toPayload.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

/**
 * With the defaults, the state is in preview mode and its info is a basic detection.
 */
internal data class ReportState(
    val billId: Long = 0,
    val bookId: Long = 0,
    val bookData: ReportRouteBookRef = ReportRouteBookRef(),
    val type: String = "预览",
    val modifyAuthority: Boolean = true,
    val report: ReportItem = ReportItem(),
    val info: ReportInfo = ReportInfo(type = "基础检测"),
    val detectionInfo: ReportDetectionInfoData = ReportDetectionInfoData(),
    val carName: String = "",
    val targetData: ReportRouteTargetRef? = null,
    val closed: Boolean = false,
    val overviewAuthStore: Boolean = true,
    val shareItems: List<String> = listOf("检测报告"),
    val shareData: ReportShareData = ReportShareData(),
    val showShare: Boolean = false
) {
    /**
     * Only the exact value "预览" counts as preview. Any other type selects the final-report name
     * source and title.
     */
    val isPreviewMode: Boolean
        get() = type == "预览"

    /**
     * All three conditions must hold. For example, an open report with a non-null targetData
     * yields false even when overviewAuthStore is true.
     */
    val overviewAuth: Boolean
        get() = !closed && targetData == null && overviewAuthStore

    val personName: String
        get() = if (isPreviewMode) detectionInfo.person.name else info.detectionPerson

    /**
     * Outside preview mode there is no portrait source, so callers get an empty string.
     */
    val personPortrait: String
        get() = if (isPreviewMode) detectionInfo.person.portrait else ""

    val pageTitle: String
        get() = if (isPreviewMode) "预览报告" else "车辆检测评估报告"

    /**
     * Each of these accessors flattens a section list into its sub-items, keeping their order.
     */
    fun skeletonItems(): List<ReportSubItem> = sectionItems(info.skeleton)

    fun facadeItems(): List<ReportSubItem> = sectionItems(info.facade)

    fun interiorItems(): List<ReportSubItem> = sectionItems(info.interior)

    fun waterItems(): List<ReportSubItem> = sectionItems(info.water)

    fun fireItems(): List<ReportSubItem> = sectionItems(info.fire)

    fun iptpartItems(): List<ReportSubItem> = sectionItems(info.iptpart)

    fun electricalItems(): List<ReportSubItem> = sectionItems(info.electrical)

    fun roadtestItems(): List<ReportSubItem> = sectionItems(info.roadtest)

    /**
     * Only the first section's status is checked. An empty list gives an empty status, and so
     * false.
     */
    fun sectionError(list: List<ReportSection>): Boolean {
        val status = list.firstOrNull()?.status.orEmpty()
        return status == "严重" || status == "轻微"
    }

    // Summarizes which detection sections are still unfinished; a section counts as done when its progress is 1.
    fun tipContent(): String {
        // Basic detection grades only these three core sections.
        val allLists = listOf(
            info.skeleton,
            info.water,
            info.fire
        )
        if (info.type == "基础检测") {
            // This early return also guards the first() calls below, which would throw on an empty
            // list.
            if (allLists.any { it.isEmpty() }) return "未检测"
            // Core sections pass true, so a section-level conclusion alone marks them complete.
            val done = listOf(
                sectionProgress(info.skeleton.first(), true),
                sectionProgress(info.water.first(), true),
                sectionProgress(info.fire.first(), true)
            )
            return when {
                done.all { it == 0 } -> "未检测"
                // Each finished section reports exactly 1, so all three must report 1.
                done.all { it == 1 } -> "已检测"
                else -> buildString {
                    append("以下项目未检完：\n")
                    // The indexes follow the order of done. For example, [1, 0, 2] lists water and
                    // fire.
                    if (done[0] != 1) append("事故检测\n")
                    if (done[1] != 1) append("泡水车排查\n")
                    if (done[2] != 1) append("火烧车排查\n")
                }
            }
        } else {
            // Full detection additionally requires the five non-core sections to have entries.
            val allLists = listOf(
                info.skeleton,
                info.water,
                info.fire,
                info.iptpart,
                info.facade,
                info.interior,
                info.electrical,
                info.roadtest
            )
            if (allLists.any { it.isEmpty() }) return "未检测"
            // The non-core sections pass false, so only their items decide their progress.
            val done = listOf(
                sectionProgress(info.skeleton.first(), true),
                sectionProgress(info.water.first(), true),
                sectionProgress(info.fire.first(), true),
                sectionProgress(info.iptpart.first(), false),
                sectionProgress(info.facade.first(), false),
                sectionProgress(info.interior.first(), false),
                sectionProgress(info.electrical.first(), false),
                sectionProgress(info.roadtest.first(), false)
            )
            return when {
                done.all { it == 0 } -> "未检测"
                // All eight sections must report 1.
                done.all { it == 1 } -> "已检测"
                else -> buildString {
                    append("全车项目未检完：\n")
                    if (done[3] != 1) append("重要部件\n")
                    if (done[4] != 1) append("外观覆盖件\n")
                    if (done[5] != 1) append("内饰检测\n")
                    if (done[6] != 1) append("电气设备\n")
                    if (done[7] != 1) append("启动路试\n")
                }
            }
        }
    }

    /**
     * An unrecognized label yields an empty list rather than failing.
     */
    fun listByType(typeValue: String): List<ReportSubItem> {
        return when (typeValue) {
            "骨架" -> skeletonItems()
            "泡水车" -> waterItems()
            "火烧车" -> fireItems()
            "内饰" -> interiorItems()
            "外观" -> facadeItems()
            "电气设备" -> electricalItems()
            "启动路试" -> roadtestItems()
            "重要部件" -> iptpartItems()
            else -> emptyList()
        }
    }

    /**
     * The key "target" is present only when targetData is set, so receivers must tolerate its
     * absence. The key "todetection" is always true.
     */
    fun detectionRouteParams(): Map<String, @JvmSuppressWildcards Any> = mutableMapOf<String, Any>().apply {
        put("billId", billId)
        put("bookId", bookId)
        put("book", bookData.toPayload())
        put("carSystem", carName)
        put(
            "detection",
            mapOf(
                "info" to detectionInfo.toPayload(),
                "skeleton" to info.skeleton.map { item -> item.toPayload() },
                "facade" to info.facade.map { item -> item.toPayload() },
                "interior" to info.interior.map { item -> item.toPayload() },
                "water" to info.water.map { item -> item.toPayload() },
                "fire" to info.fire.map { item -> item.toPayload() },
                "iptpart" to info.iptpart.map { item -> item.toPayload() },
                "electrical" to info.electrical.map { item -> item.toPayload() },
                "roadtest" to info.roadtest.map { item -> item.toPayload() }
            )
        )
        put("todetection", true)
        put("overviewAuth", overviewAuth)
        put("closed", closed)
        targetData?.let { put("target", it.toPayload()) }
    }

    /**
     * Every section list is sent whatever typeValue is, together with the selected item.
     */
    fun detailsRouteParams(typeValue: String, item: ReportSubItem): Map<String, @JvmSuppressWildcards Any> = mapOf(
        "type" to typeValue,
        "skeletonList" to info.skeleton.map { it.toPayload() },
        "facadeList" to info.facade.map { it.toPayload() },
        "interiorList" to info.interior.map { it.toPayload() },
        "waterList" to info.water.map { it.toPayload() },
        "fireList" to info.fire.map { it.toPayload() },
        "iptpartList" to info.iptpart.map { it.toPayload() },
        "electricalList" to info.electrical.map { it.toPayload() },
        "roadtestList" to info.roadtest.map { it.toPayload() },
        "item" to item.toPayload()
    )

    /**
     * trim can remove only leading blanks, since the text always ends with "上牌". For example, an
     * empty brand yields "chexi date上牌" without a leading space.
     */
    fun carLine(): String {
        val bill = info.bill
        return "${bill.carInfo.pinpai} ${bill.carInfo.chexi} ${bill.firstLicenceDate}上牌"
            .trim()
    }
}

private fun sectionItems(list: List<ReportSection>): List<ReportSubItem> = list.flatMap { it.items }

/**
 * 检测项进度：0 未检，1 已检完，2 检了一部分。withSectionStatus 时检测项自身已有结论（如骨架"正常/轻微/严重"）即算检完。
 */
private fun sectionProgress(section: ReportSection, withSectionStatus: Boolean): Int {
    // A blank section status falls through to counting its items.
    if (withSectionStatus && section.status.isNotBlank()) return 1
    val done = section.items.count { it.status.isNotBlank() }
    return when {
        // A section with no items has done equal to 0, so it reads as unchecked rather than
        // complete.
        done == 0 -> 0
        // For example, 2 of 3 items with a status gives 2.
        done == section.items.size -> 1
        else -> 2
    }
}
