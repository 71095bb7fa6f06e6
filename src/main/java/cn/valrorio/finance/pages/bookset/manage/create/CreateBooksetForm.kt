package cn.valrorio.finance.pages.bookset.manage.create

/**
 * 创建账套页表单。
 */
internal data class CreateBooksetForm(
    val bsId: Long = 0L,
    val uid: Long = 0L,
    val name: String = "",
    val date: String = "",
    val rule: Int = 0,
    val type: Int = 0,
    val code: String = "",
    val bookIds: List<Long> = emptyList(),
    val isAppr: Boolean = false,
    val useCar: Boolean = false
)
