/*
 * Holds the immutable state of the detection items page: one section list for each category, the
 * current and previous section, detection records, a bill id and book, and flags for saving,
 * closing and an overview auth override. As a data class, it is changed by copying it with new
 * field values.
 */
package cn.valrorio.book.pages.book.car.detection.items

/**
 * The defaults describe a page that has not been initialized: empty lists, default sections,
 * billId 0, highlightedIndex -1, no target, and hasOverviewAuthOverride false next to
 * overviewAuthOverride true.
 */
data class ItemsPageState(
    val initialized: Boolean = false,
    val pageTitle: String = "检测",
    val type: String = "骨架",
    val skeletonList: List<ItemsDetectionSection> = emptyList(),
    val facadeList: List<ItemsDetectionSection> = emptyList(),
    val interiorList: List<ItemsDetectionSection> = emptyList(),
    val waterList: List<ItemsDetectionSection> = emptyList(),
    val fireList: List<ItemsDetectionSection> = emptyList(),
    val iptpartList: List<ItemsDetectionSection> = emptyList(),
    val electricalList: List<ItemsDetectionSection> = emptyList(),
    val roadtestList: List<ItemsDetectionSection> = emptyList(),
    val item: ItemsDetectionSection = ItemsDetectionSection(),
    val lastItem: ItemsDetectionSection = ItemsDetectionSection(),
    val recordsList: List<DetectionRecord> = emptyList(),
    val billId: Long = 0L,
    val book: ItemsDetectionBook = ItemsDetectionBook(),
    val isSaving: Boolean = false,
    val highlightedIndex: Int = -1,
    val targetData: ItemsDetectionTarget? = null,
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true
)
