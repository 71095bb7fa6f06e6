/*
 * Holds immutable starting values for the approval-flow create screen, defaulting to add mode
 * through isAdd.
 */
package cn.valrorio.book.pages.book.manage.appr.create

/**
 * Its default setting is a new CreateFlowSetting, whose level1 starts with check = true.
 */
internal data class CreateInitialState(
        val isAdd: Boolean = true,
        val type: Int = 0,
        val bookId: Long = 0,
        val setting: CreateFlowSetting = CreateFlowSetting(),
        val contacts: List<CreateFlowPerson> = emptyList(),
        val flowChangedEvent: String = ""
)
