/*
 * Marks which of the two row kinds a MonthRow holds.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

enum class MonthRowKind {
    Month,
    Item
}
