/*
 * Names the start and end of the stock, sold and daily ranges.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

enum class DateRangeField { StockStart, StockEnd, SoldStart, SoldEnd, DailyStart, DailyEnd }
