/*
 * Declares an empty class with no members or behavior.
 */
package cn.valrorio.book.pages.book.car.churu

class ChuruMoneyValue
