/*
 * Pairs a success flag with a message that may be left out.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

internal data class PermissionResult(
    val ok: Boolean,
    val message: String = ""
)
