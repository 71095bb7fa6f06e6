/*
 * Holds one immutable snapshot of a detection details screen: eight per-category item lists, three
 * judgment lists that each start with one named entry, the current and previous item, records,
 * bill and book data, an optional target, Bluetooth identifiers and status flags.
 */
package cn.valrorio.book.pages.book.car.detection.details

/**
 * As a data class it gets equals and copy, so a change means building a new instance with copy.
 * Defaults mean an unloaded state: initialized false, billId 0, blank Bluetooth fields, targetData
 * null, and overviewAuthOverride true while hasOverviewAuthOverride stays false.
 */
internal data class DetectionDetailsState(
    val initialized: Boolean = false,
    val pageTitle: String = "详情",
    val type: String = "骨架",
    val skeletonList: List<DetectionDetailItem> = emptyList(),
    val facadeList: List<DetectionDetailItem> = emptyList(),
    val interiorList: List<DetectionDetailItem> = emptyList(),
    val waterList: List<DetectionDetailItem> = emptyList(),
    val fireList: List<DetectionDetailItem> = emptyList(),
    val iptpartList: List<DetectionDetailItem> = emptyList(),
    val electricalList: List<DetectionDetailItem> = emptyList(),
    val roadtestList: List<DetectionDetailItem> = emptyList(),
    val skeletonDecideList: List<DetectionDetailItem> = listOf(
        DetectionDetailItem(
            name = "事故车综合判定"
        )
    ),
    val waterDecideList: List<DetectionDetailItem> = listOf(
        DetectionDetailItem(
            name = "泡水车综合判定"
        )
    ),
    val fireDecideList: List<DetectionDetailItem> = listOf(
        DetectionDetailItem(
            name = "火烧车综合判定"
        )
    ),
    val item: DetectionDetailItem = DetectionDetailItem(),
    val lastItem: DetectionDetailItem = DetectionDetailItem(),
    val recordsList: List<DetectionDetailRecord> = emptyList(),
    val billId: Long = 0L,
    val book: DetectionDetailBook = DetectionDetailBook(),
    val targetData: DetectionDetailTarget? = null,
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val bluetoothDeviceId: String = "",
    val bluetoothName: String = "",
    val isSaving: Boolean = false
)
