package cn.valrorio.finance.pages.bookset.manage.create

/**
 * 创建账套页返回时保留的页面状态：表单、初始化状态与滚动位置。
 */
internal data class CreateBooksetReturnSnapshot(
    val form: CreateBooksetForm,
    val isInit: Boolean,
    val isLink: Boolean,
    val initialUnsavedSnapshot: CreateBooksetUnsavedSnapshot?,
    val scrollPosition: Int
)
