/*
 * Holds one approval record of a daily entry as an immutable value: status, price, sale and
 * recheck flags, remarks, reply texts, times, and person records for proposer, approver and four
 * recheckers. Every field has a default of an empty string, false or a default person, so an
 * instance can be built with no arguments.
 */
package cn.valrorio.book.pages.book.daily.create.components

/**
 * Price and all times are plain strings, not numbers or dates, so this class does no parsing or
 * formatting.
 */
data class DailyCreateApprovalRecordViewData(
    val status: String = "",
    val price: String = "",
    val isSale: Boolean = false,
    val recheck: Boolean = false,
    val remarks: String = "",
    val reply: String = "",
    val recheckReply: String = "",
    val recheckReply2: String = "",
    val recheckReply3: String = "",
    val recheckReply4: String = "",
    val createTime: String = "",
    val handleTime: String = "",
    val recheckTime: String = "",
    val recheckTime2: String = "",
    val recheckTime3: String = "",
    val recheckTime4: String = "",
    val proposer: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo(),
    val approver: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo(),
    val rechecker: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo(),
    val rechecker2: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo(),
    val rechecker3: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo(),
    val rechecker4: DailyCreateRecordPersonInfo = DailyCreateRecordPersonInfo()
)
