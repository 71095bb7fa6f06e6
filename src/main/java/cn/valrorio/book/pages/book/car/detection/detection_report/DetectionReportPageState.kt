package cn.valrorio.book.pages.book.car.detection.detection_report

/**
 * 估车报告页 uiState 聚合对象。
 *
 * 分组策略：
 * 1. 基础账簿信息组（billId / bookId / book / isTruck / 权限位）
 * 2. 集团/共享账簿目标客户组（target / navigateLocked）
 * 3. 估车结论组（carSystem / carStar / 4 个价格 + 4 个 *Remarks / initialAssess）
 * 4. 展开更多标识组（isShowMore）
 * 5. 报告列表组（reportList）
 * 6. 车辆信息卡片组（info）
 * 7. 各项检测列表组（skeletonList / facadeList / ...）
 *
 * 计算属性：tipContent / thirdpartyContent / overviewAuth / nonThirdpartyReports /
 * showAddButton / showCompareButton / hasAssessChange。
 */
data class DetectionReportPageState(

    // ── 1. 基础账簿信息组 ─────────────────────────────────────────────────
    val initialized: Boolean = false,

    /** 账簿 billId */
    val billId: Long = 0,
    /** 账簿 bookId */
    val bookId: Long = 0,

    /** 账簿信息快照。 */
    val book: DetectionReportBookRef = DetectionReportBookRef(),

    /** 是否卡车。 */
    val isTruck: Boolean = false,
    /** 编辑权限。 */
    val modifyAuthority: Boolean = true,
    /** 总览权限。 */
    val overviewAuthStore: Boolean = true,
    /** 账簿是否关闭。 */
    val closed: Boolean = false,

    // ── 2. 集团/共享账簿目标客户组 ──────────────────────────────────────────
    /** 目标账簿/客户引用。 */
    val target: DetectionReportTargetRef? = null,
    /** 跳转按钮是否锁定 */
    val navigateLocked: Boolean = false,

    // ── 3. 估车结论组 ───────────────────────────────────────────────────────
    val carSystem: String = "",
    val carStar: Int = 0,
    val zhongyunchuangCarstar: String = "",
    val conditionRemarks: String = "",

    val estPrice: String = "",
    val estPriceRemarks: String = "",
    val servCosts: String = "",
    val servCostsRemarks: String = "",
    val assessPrice: String = "",
    val assessPriceRemarks: String = "",
    val ownerPrice: String = "",
    val ownerPriceRemarks: String = "",

    /** 估车结论初始快照，用于比较 hasAssessChange。 */
    val initialAssess: DetectionReportAssessSnapshot = DetectionReportAssessSnapshot(),

    // ── 4. 展开更多标识组 ───────────────────────────────────────────────────
    val isShowMore: Boolean = false,

    // ── 5. 报告列表组 ───────────────────────────────────────────────────────
    val reportList: List<DetectionReportCardData> = emptyList(),

    // ── 6. 车辆信息卡片组 ───────────────────────────────────────────────────
    val info: DetectionReportInfo = DetectionReportInfo(),

    // ── 7. 各项检测列表组 ───────────────────────────────────────────────────
    val skeletonList: List<DetectionReportSection> = emptyList(),
    val facadeList: List<DetectionReportSection> = emptyList(),
    val interiorList: List<DetectionReportSection> = emptyList(),
    val waterList: List<DetectionReportSection> = emptyList(),
    val fireList: List<DetectionReportSection> = emptyList(),
    val iptpartList: List<DetectionReportSection> = emptyList(),
    val electricalList: List<DetectionReportSection> = emptyList(),
    val roadtestList: List<DetectionReportSection> = emptyList(),

) {
    // ── 计算属性 ────────────────────────────────────────────────────────────

    /** 总览权限 = 未关闭 + 无目标账簿 + 有总览权限 */
    val overviewAuth: Boolean get() = !closed && target == null && overviewAuthStore

    /**
     * 必检项状态文案。
     * skeletonList / waterList / fireList 任一为空 → "未检测"；否则按 3 个主项首项的进度判断。
     */
    val tipContent: String get() {
        // An empty list for any of the three required items short-circuits to "未检测" before
        // progress is computed. Because of this guard, firstOrNull below never yields null.
        if (skeletonList.isEmpty() || waterList.isEmpty() || fireList.isEmpty()) return "未检测"
        // Only the first section of each list feeds the status. Sections after the first in
        // skeletonList, waterList or fireList have no effect on the text.
        val skeletonProgress = calcSectionProgress(skeletonList.firstOrNull())
        val waterProgress = calcSectionProgress(waterList.firstOrNull())
        val fireProgress = calcSectionProgress(fireList.firstOrNull())
        return when {
            // If all three progress values are zero, the result is the same text as the empty-list
            // case. The user cannot tell "no data" apart from "nothing checked yet".
            skeletonProgress == 0 && waterProgress == 0 && fireProgress == 0 -> "未检测"
            // Only all three sections fully checked counts as done. Any other combination that is not
            // all zero falls through to "基础项未检完". For example, progress values 2, 1 and 0 read as
            // incomplete.
            skeletonProgress == 1 && waterProgress == 1 && fireProgress == 1 -> "已检测"
            else -> "基础项未检完"
        }
    }

    /** 第三方报告状态文案。 */
    val thirdpartyContent: String get() {
        // Third-party reports are matched by the exact type string "第三方". nonThirdpartyReports
        // uses the same literal, so both must change together or a report could be counted in both
        // groups or in neither.
        val thirdparty = reportList.filter { it.type == "第三方" }
        return when {
            // Any single third-party report whose bindId equals its own reportId makes the status
            // "已绑定". This is checked before the non-empty check, so bound wins over uploaded
            // whenever both apply.
            thirdparty.any { it.bindId == it.reportId } -> "已绑定"
            // With no third-party reports the status is an empty string, not a placeholder.
            thirdparty.isNotEmpty() -> "已上传"
            else -> ""
        }
    }

    /** reportList 中非第三方的报告。 */
    val nonThirdpartyReports: List<DetectionReportCardData> get() =
        reportList.filter { it.type != "第三方" }

    /** 非卡车 + 2 张以上非第三方报告时显示对比按钮。 */
    val showCompareButton: Boolean get() =
        !isTruck && nonThirdpartyReports.size >= 2

    /** 非第三方报告少于 4 张时显示添加按钮。 */
    val showAddButton: Boolean get() =
        nonThirdpartyReports.size < 4

    /** 估车结论是否与 initialAssess 不同。 */
    val hasAssessChange: Boolean get() =
        carStar != initialAssess.carStar ||
            conditionRemarks != initialAssess.conditionRemarks ||
            estPrice != initialAssess.estPrice ||
            estPriceRemarks != initialAssess.estPriceRemarks ||
            servCosts != initialAssess.servCosts ||
            servCostsRemarks != initialAssess.servCostsRemarks ||
            assessPrice != initialAssess.assessPrice ||
            assessPriceRemarks != initialAssess.assessPriceRemarks ||
            ownerPrice != initialAssess.ownerPrice ||
            ownerPriceRemarks != initialAssess.ownerPriceRemarks
}

/**
 * 检测项进度：0 未检（没有细项有结果），1 已检完（每个细项都有结果），2 检了一部分；没有检测项也算未检。
 */
private fun calcSectionProgress(section: DetectionReportSection?): Int {
    val items = section?.items.orEmpty()
    val done = items.count { it.status.isNotBlank() }
    return when {
        done == 0 -> 0
        done == items.size -> 1
        else -> 2
    }
}
