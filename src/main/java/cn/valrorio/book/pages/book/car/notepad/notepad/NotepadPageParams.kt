/*
 * Immutable set of notepad page settings in which every property has a default, so callers pass
 * only the values they need and derive variants through the generated copy method.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

/**
 * target alone is nullable and defaults to null; the numeric ids default to zero.
 */
data class NotepadPageParams(
    val noteType: String = "common",
    val navTitle: String = "公共便签",
    val createTipText: String = "",
    val carTitle: String = "",
    val carTitleVerticalPadding: Int = 2,
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val seatCount: String = "",
    val headerPrice: String = "",
    val billId: Long = 0,
    val bookId: Long = 0,
    val imageRowHeight: Int = 67,
    val canModifyInfo: Boolean = true,
    val target: NotepadTargetInfo? = null,
    val closed: Boolean = false,
    val callbackId: String = "",
    val notepad: NotepadData = NotepadData(),
)
