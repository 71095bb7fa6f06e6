package cn.valrorio.book.pages.book.customer.follow_person

private class FollowPersonItemTypeLambda(
  private val items: List<FollowPersonStatusItem>,
) : (Int) -> Any? {
  // Items carry no content type; only the index lookup is performed.
  override fun invoke(index: Int): Any? {
    // An index outside items still throws, even though nothing is returned.
    items[index]
    return null
  }
}
