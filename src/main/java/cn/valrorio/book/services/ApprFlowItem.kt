/*
 * One approval flow, as nullable level slots; a slot with no level stays null.
 */
package cn.valrorio.book.services

data class ApprFlowItem(
    val level1: ApprFlowLevel? = null,
    val level2: ApprFlowLevel? = null,
    val level3: ApprFlowLevel? = null,
    val level4: ApprFlowLevel? = null,
    val level5: ApprFlowLevel? = null,
    val lastLevel: ApprFlowLevel? = null,
    val copies: ApprFlowLevel? = null,
)
