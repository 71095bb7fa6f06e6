package cn.valrorio.book.pages.book.car.sale

/**
 * Pairs a project with its debit and credit subjects; each code field has a matching name field.
 */
private data class SaleSubjectBindItem(
    /** 项目名称。 */
    val item: String = "",
    /** 项目 ID。 */
    val bsId: Long = 0L,
    /** 借方科目编码。 */
    val jie: String = "",
    /** 借方科目名称。 */
    val jieName: String = "",
    /** 贷方科目编码。 */
    val dai: String = "",
    /** 贷方科目名称。 */
    val daiName: String = ""
)
