/*
 * Holds a version-check result; all fields have defaults, so a no-argument instance means update
 * false, force false and type pkg.
 */
package cn.valrorio.common.services

data class CheckAppVersionData(
    val update: Boolean = false,
    val version: String = "",
    val content: String = "",
    val url: String = "",
    val pkgUrl: String = "",
    val wgtUrl: String = "",
    val type: String = "pkg",
    val force: Boolean = false,
    val market: String = "",
    val marketId: String = ""
)
