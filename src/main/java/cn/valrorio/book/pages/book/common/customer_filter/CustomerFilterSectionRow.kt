package cn.valrorio.book.pages.book.common.customer_filter

// Click handler that reports the row at [index] to [onClick].
internal fun sectionRowClick(onClick: (Int) -> Unit, index: Int): () -> Unit = {
    onClick(index)
}
