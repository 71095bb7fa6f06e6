package cn.valrorio.book.pages.book.manage.contacts.record.create

/**
 * 汇总页面初始化所需的数据状态。
 * 包含表单状态、初始定位信息以及有效性标识。
 */
internal data class RecordCreateInitialState(
    val bookId: Long,
    val targetId: Long,
    val form: RecordCreateFormState,
    val scrollY: Int,
    val valid: Boolean,
)
