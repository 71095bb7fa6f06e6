/*
 * Wraps a single money value, built from ChuruMoneyValue's no-argument constructor by default.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruMoneyItem(
    val money: ChuruMoneyValue = ChuruMoneyValue()
)
