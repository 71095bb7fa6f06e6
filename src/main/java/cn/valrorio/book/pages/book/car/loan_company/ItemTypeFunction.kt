/*
 * Index-to-content-type function in which every row shares the null type.
 */
package cn.valrorio.book.pages.book.car.loan_company

/**
 * 列表项不区分内容类型，始终返回 null
 */
internal class ItemTypeFunction constructor(
  private val items: List<LoanCompanyItem>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    val __unused = items[index]
    return null
  }
}
