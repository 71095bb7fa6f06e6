/*
 * Immutable snapshot of the upgrade dialog: shown text, forced flag, download URL, package type,
 * market fields and auto flag, each with a default.
 */
package cn.valrorio.common.services

data class UpgradeDialogState(
    val visible: Boolean = false,
    val version: String = "1.0.0",
    val content: String = "",
    val buttonText: String = "立即更新新版本",
    val force: Boolean = false,
    val url: String = "",
    val type: String = "pkg",
    val market: String = "",
    val marketId: String = "",
    val auto: Boolean = false
)
