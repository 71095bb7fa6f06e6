/*
 * Immutable snapshot published by PromptBlockService; the defaults describe no active blocks.
 */
package cn.valrorio.common.services

data class PromptBlockState(
    val blocked: Boolean = false,
    val editing: Boolean = false,
    val owner: String = "",
    val reason: String = "",
    val count: Int = 0,
    val updatedAt: Long = 0L,
)
