/*
 * Holds three counts, today, recently and all, each zero by default.
 */
package cn.valrorio.shop.services

data class PreviewSummary(
    val today: Int = 0,
    val recently: Int = 0,
    val all: Int = 0,
)
