/*
 * Outcome of a version check: whether an update exists and whether to re-login.
 */
package cn.valrorio.common.services

data class UpgradeCheckResult(
    val hasUpdate: Boolean = false,
    val shouldRelogin: Boolean = false
)
