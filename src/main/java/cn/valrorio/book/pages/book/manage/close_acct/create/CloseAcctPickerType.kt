/*
 * Names the start or the end field of each of the three date ranges.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

internal enum class CloseAcctPickerType {
    STOCK_START,
    STOCK_END,
    SOLD_START,
    SOLD_END,
    DAILY_START,
    DAILY_END,
}
