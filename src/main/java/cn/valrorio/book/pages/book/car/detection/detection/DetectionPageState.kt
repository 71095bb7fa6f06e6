/*
 * Immutable state for a vehicle inspection page. It holds eight section lists, each keyed by a
 * Chinese type label, plus bill, book, target and Bluetooth fields. Callers replace it with the
 * copy-returning withList and read flags from it: whether to show start or continue, whether the
 * overview is allowed, which item to resume at, and the map passed when routing. The label-to-list
 * mapping in listByType and withList must be kept in step, because both fall through silently on
 * an unknown label.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionPageState(
    val initialized: Boolean = false,
    val currentTabIndex: Int = 0,
    val type: String = "骨架",
    val info: DetectionInfo = DetectionInfo(),
    val skeletonList: List<DetectionSection> = emptyList(),
    val facadeList: List<DetectionSection> = emptyList(),
    val interiorList: List<DetectionSection> = emptyList(),
    val waterList: List<DetectionSection> = emptyList(),
    val fireList: List<DetectionSection> = emptyList(),
    val iptpartList: List<DetectionSection> = emptyList(),
    val electricalList: List<DetectionSection> = emptyList(),
    val roadtestList: List<DetectionSection> = emptyList(),
    val billId: Long = 0,
    val book: DetectionBook = DetectionBook(),
    val carSystem: String = "",
    val targetData: DetectionTarget? = null,
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val todetection: Boolean = false,
    val bluetoothDeviceId: String = "",
    val bluetoothName: String = "",
    val animIndex: Int = -1,
) {
    /**
     * A closed state or a non-null targetData always denies. Only after those checks does the
     * override apply, and only when hasOverviewAuthOverride is set, so setting
     * overviewAuthOverride to false on its own changes nothing. A default state yields true.
     */
    fun overviewAuth(): Boolean {
        if (closed) return false
        if (targetData != null) return false
        if (hasOverviewAuthOverride) return overviewAuthOverride
        return true
    }

    fun facadeItems(): List<DetectionItem> = sectionItems(facadeList)

    fun skeletonItems(): List<DetectionItem> = sectionItems(skeletonList)

    fun interiorItems(): List<DetectionItem> = sectionItems(interiorList)

    /**
     * An unknown label returns an empty list rather than failing, so a mistyped label looks like a
     * type with no sections.
     */
    fun listByType(targetType: String): List<DetectionSection> = when (targetType) {
        "骨架" -> skeletonList
        "火烧车" -> fireList
        "外观" -> facadeList
        "内饰" -> interiorList
        "泡水车" -> waterList
        "重要部件" -> iptpartList
        "启动路试" -> roadtestList
        "电气设备" -> electricalList
        else -> emptyList()
    }

    /**
     * An unknown label returns this unchanged, so the given list is dropped without notice.
     */
    fun withList(targetType: String, list: List<DetectionSection>): DetectionPageState = when (targetType) {
        "骨架" -> copy(skeletonList = list)
        "火烧车" -> copy(fireList = list)
        "外观" -> copy(facadeList = list)
        "内饰" -> copy(interiorList = list)
        "泡水车" -> copy(waterList = list)
        "重要部件" -> copy(iptpartList = list)
        "启动路试" -> copy(roadtestList = list)
        "电气设备" -> copy(electricalList = list)
        else -> this
    }

    /**
     * True when any item in any list has a blank status. When every list is empty it gives false.
     * This and isContinue can both be true for a partly checked inspection.
     */
    fun showStart(): Boolean {
        return hasPendingItems(skeletonList) ||
            hasPendingItems(facadeList) ||
            hasPendingItems(interiorList) ||
            hasPendingItems(waterList) ||
            hasPendingItems(fireList) ||
            hasPendingItems(iptpartList) ||
            hasPendingItems(electricalList) ||
            hasPendingItems(roadtestList)
    }

    fun isContinue(): Boolean {
        return hasDoneItems(skeletonList) ||
            hasDoneItems(facadeList) ||
            hasDoneItems(interiorList) ||
            hasDoneItems(waterList) ||
            hasDoneItems(fireList) ||
            hasDoneItems(iptpartList) ||
            hasDoneItems(electricalList) ||
            hasDoneItems(roadtestList)
    }

    // First item without a status in the first section of each list.
    fun lastTarget(): DetectionStatusTarget {
        // Facade is searched before skeleton, so a pending facade item wins. Only each list's
        // first section is checked, so a list whose first section is fully checked is skipped even
        // if later sections have pending items.
        val candidates = listOf(
            facadeList,
            skeletonList,
            interiorList,
            waterList,
            fireList,
            iptpartList,
            electricalList,
            roadtestList,
        )

        for (list in candidates) {
            val section = list.firstOrNull() ?: continue
            val item = section.items.firstOrNull { it.status.isBlank() }
            if (item != null) {
                // Blank section or item names fall back to fixed labels. If no list qualifies, a
                // default DetectionStatusTarget is returned.
                return DetectionStatusTarget(
                    section.name.ifBlank { "外观" },
                    item.name.ifBlank { "前机盖" },
                )
            }
        }

        return DetectionStatusTarget()
    }

    /**
     * The "type" entry carries the argument, not the state's own type field. Because
     * overviewAuth() is false whenever targetData is set, a map containing "target" always has
     * overviewAuth false.
     */
    fun routeParams(targetType: String): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "type" to targetType,
            "skeletonList" to skeletonList.map { it.toPayload() },
            "facadeList" to facadeList.map { it.toPayload() },
            "interiorList" to interiorList.map { it.toPayload() },
            "waterList" to waterList.map { it.toPayload() },
            "fireList" to fireList.map { it.toPayload() },
            "iptpartList" to iptpartList.map { it.toPayload() },
            "electricalList" to electricalList.map { it.toPayload() },
            "roadtestList" to roadtestList.map { it.toPayload() },
            "billId" to billId,
            "book" to book.toPayload(),
            "closed" to closed,
            "overviewAuth" to overviewAuth(),
        )
        if (targetData != null) {
            params["target"] = targetData.toPayload()
        }
        return params
    }
}

/**
 * Flattens the sections in list order, so items keep the order of their sections.
 */
private fun sectionItems(list: List<DetectionSection>): List<DetectionItem> = list.flatMap { it.items }

// Items not yet checked carry a blank status; checked ones carry their result.
private fun hasPendingItems(list: List<DetectionSection>): Boolean = sectionItems(list).any { it.status.isBlank() }

/**
 * Any item with a non-blank status counts as done, so this is the counterpart of hasPendingItems.
 */
private fun hasDoneItems(list: List<DetectionSection>): Boolean = sectionItems(list).any { it.status.isNotBlank() }
