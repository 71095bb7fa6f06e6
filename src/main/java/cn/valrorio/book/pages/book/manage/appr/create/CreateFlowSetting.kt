package cn.valrorio.book.pages.book.manage.appr.create

/**
 * 审批流设置
 */
data class CreateFlowSetting(
        val id: Long = 0,
        val name: String = "",
        val enable: Boolean = true,
        val type: Int = 0,
        val starter: List<CreateFlowPerson> = emptyList(),
        val level1: CreateFlowLevel = CreateFlowLevel(check = true),
        val level2: CreateFlowLevel = CreateFlowLevel(),
        val level3: CreateFlowLevel = CreateFlowLevel(),
        val level4: CreateFlowLevel = CreateFlowLevel(),
        val level5: CreateFlowLevel = CreateFlowLevel(),
        val lastLevel: CreateFlowLevel = CreateFlowLevel(),
        val copies: CreateFlowLevel = CreateFlowLevel(),
        val members: Int = 0,
        val used: Boolean = false,
        val layer: Int = 0,
)
