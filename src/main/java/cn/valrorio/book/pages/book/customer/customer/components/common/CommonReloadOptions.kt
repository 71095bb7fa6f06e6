/*
 * Three reload flags; show and showLoading default to true, getNew to false.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

data class CommonReloadOptions(
    val show: Boolean = true,
    val showLoading: Boolean = true,
    val getNew: Boolean = false
)
