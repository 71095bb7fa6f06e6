/*
 * Immutable set of discover-page flags and settings; any field left out takes its default value.
 */
package cn.valrorio.discover.pages.home

data class DiscoverConfigState(
    val living: Boolean = false,
    val hot: List<String> = emptyList(),
    val maintainRecord: Boolean = true,
    val batteryReport: Boolean = false,
    val qimoyiBuy: Boolean = true,
    val shopUrl: String = "",
    val breakrules: Boolean = false,
)
