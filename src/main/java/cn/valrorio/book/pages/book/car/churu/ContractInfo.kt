/*
 * File-private pair of contract number and step, defaulting to empty and zero.
 */
package cn.valrorio.book.pages.book.car.churu

private data class ContractInfo(
    val contractNum: String = "",
    val step: Int = 0,
)
