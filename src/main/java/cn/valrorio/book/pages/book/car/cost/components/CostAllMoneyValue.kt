/*
 * A mutable name-and-value pair of strings, both empty until set.
 */
package cn.valrorio.book.pages.book.car.cost.components

class CostAllMoneyValue {
    var name: String = ""
    var value: String = ""
}
