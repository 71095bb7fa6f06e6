/*
 * Maps an index to key(index, items[index]); an out-of-range index throws.
 */
package cn.valrorio.book.pages.book.customer.follow_person

private class FollowPersonItemKeyLambdaAlt(
  private val key: (Int, FollowPersonStatusItem) -> Any,
  private val items: List<FollowPersonStatusItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
