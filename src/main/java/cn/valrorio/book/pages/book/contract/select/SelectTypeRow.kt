/*
 * Pairs a type string with a title; both have no defaults and must be given.
 */
package cn.valrorio.book.pages.book.contract.select

data class SelectTypeRow(
    val type: String,
    val title: String
)
