package cn.valrorio.finance.pages.bookset.manage.create

/**
 * 创建账套页首次进入时保存的未保存变更基线。
 */
internal data class CreateBooksetUnsavedSnapshot(
    val form: CreateBooksetForm,
    val isLink: Boolean
)
