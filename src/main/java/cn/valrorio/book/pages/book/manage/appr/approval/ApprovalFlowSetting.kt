/*
 * Flow setting with id, name, enable flag, type and members numbers, starter persons and eight
 * level slots: level1 to level5, lastLevel and copies.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

/**
 * Each level defaults to an empty ApprovalFlowLevel.
 */
internal data class ApprovalFlowSetting(
    val id: Long = 0,
    val name: String = "",
    val enable: Boolean = false,
    val type: Int = 0,
    val members: Int = 0,
    val starter: List<ApprovalFlowPerson> = emptyList(),
    val level1: ApprovalFlowLevel = ApprovalFlowLevel(),
    val level2: ApprovalFlowLevel = ApprovalFlowLevel(),
    val level3: ApprovalFlowLevel = ApprovalFlowLevel(),
    val level4: ApprovalFlowLevel = ApprovalFlowLevel(),
    val level5: ApprovalFlowLevel = ApprovalFlowLevel(),
    val lastLevel: ApprovalFlowLevel = ApprovalFlowLevel(),
    val copies: ApprovalFlowLevel = ApprovalFlowLevel(),
)
