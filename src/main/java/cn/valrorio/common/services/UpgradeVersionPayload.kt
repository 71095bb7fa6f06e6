package cn.valrorio.common.services

/**
 * Missing fields default to empty strings and a non-forced "pkg" update.
 */
data class UpgradeVersionPayload(
    val version: String = "",
    val content: String = "",
    val url: String = "",
    val type: String = "pkg",
    val force: Boolean = false,
    val market: String = "",
    val marketId: String = ""
)
