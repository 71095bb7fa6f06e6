/*
 * Turns an (index, item) key function into an index-only key lookup over items.
 */
package cn.valrorio.book.pages.book.customer.follow_person

private class FollowPersonItemKeyLambda(
  private val key: (Int, FollowPersonStatusItem) -> Any,
  private val items: List<FollowPersonStatusItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
