/*
 * Captures the alarm page's state as one value, which AlarmPageStateCache stores and then returns
 * once.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmPageSnapshot(
    val overviewBookAuth: Boolean = true,
    val alarm: AlarmData = AlarmData(),
    val bill: AlarmBillInfo = AlarmBillInfo(),
    val book: AlarmBookInfo = AlarmBookInfo(),
    val target: AlarmTargetInfo? = null,
    val closed: Boolean = false,
    val showSave: Boolean = false,
    val bookContacts: List<AlarmMember> = emptyList(),
)
