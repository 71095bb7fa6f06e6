package cn.valrorio.finance.pages.bookset.stat.assistcheck

/**
 * Content-type adapter for the subject tabs; every tab reports null.
 */
private class AcsubjectTabContentType(
    private val items: List<AcsubjectTabItem>
) : (Int) -> Any? {
    // The item is read only for its index check; tabs have no content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
