package cn.valrorio.book.pages.book.customer.follow_person

private class FollowPersonItemTypeLambdaAlt(
  private val items: List<FollowPersonStatusItem>,
) : (Int) -> Any? {
  // Items carry no content type; only the index lookup is performed.
  override fun invoke(index: Int): Any? {
    // The lookup only enforces bounds; every row reports a null content type.
    items[index]
    return null
  }
}
