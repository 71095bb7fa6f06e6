/*
 * Defines two constant book tip types, STOCK and SOLD, carrying no data.
 */
package cn.valrorio.book.pages.home.components

enum class BookTipsType {
    STOCK, SOLD
}
