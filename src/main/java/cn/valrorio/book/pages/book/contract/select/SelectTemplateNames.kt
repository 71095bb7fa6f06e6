/*
 * Holds two contract display names, each defaulting to a fixed Chinese label.
 */
package cn.valrorio.book.pages.book.contract.select

data class SelectTemplateNames(
    val otherContract1: String = "其他合同1",
    val otherContract2: String = "其他合同2"
)
