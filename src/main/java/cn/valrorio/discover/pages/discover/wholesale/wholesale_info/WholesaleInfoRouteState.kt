/*
 * Bundles route parameters, each with a default value, and derives a publish-mode flag from two of
 * them.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

internal data class WholesaleInfoRouteState(
    val car: Map<String, Any?> = emptyMap(),
    val id: Long = 0L,
    val from: String = "全国批发",
    val type: String = "",
    val book: Map<String, Any?> = emptyMap(),
    val backLevel: Int = 1,
    val canModifyBasicInfo: Boolean = true,
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
) {
    /**
     * True when either type or from equals "发布". With the defaults (from "全国批发", type empty), it
     * is false.
     */
    val isPublishMode: Boolean
        get() = type == "发布" || from == "发布"
}
