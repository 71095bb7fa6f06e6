/*
 * One active block entry held by PromptBlockService, keyed by its token.
 */
package cn.valrorio.common.services

internal data class PromptBlockRecord(
    val token: String,
    val owner: String,
    val reason: String,
    val editing: Boolean,
    val createdAt: Long,
)
