package cn.valrorio.finance.pages.bookset.manage.transfer

/**
 * Content-type adapter for member rows; every row reports null.
 */
private class TransferItemContentType(
    private val items: List<TransferMember>
) : (Int) -> Any? {
    // The item is read only for its index check; rows have no content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
