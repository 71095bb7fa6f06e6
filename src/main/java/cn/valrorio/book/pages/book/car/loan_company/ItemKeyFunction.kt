/*
 * Turns a key lambda taking index and item into an index-only function; an out-of-range index
 * throws.
 */
package cn.valrorio.book.pages.book.car.loan_company

/**
 * 根据下标计算列表项的 key
 */
internal class ItemKeyFunction constructor(
  private val key: (Int, LoanCompanyItem) -> Any,
  private val items: List<LoanCompanyItem>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
