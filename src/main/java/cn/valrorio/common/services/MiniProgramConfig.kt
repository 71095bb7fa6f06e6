/*
 * Describes a mini program target; only userName has no default value.
 */
package cn.valrorio.common.services

data class MiniProgramConfig(
    val webpageUrl: String = "",
    val userName: String,
    val path: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false,
)
