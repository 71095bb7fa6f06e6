package cn.valrorio.book.pages.book.manage.linkbookset

/**
 * One linked book set entry.
 */
internal data class LinkbooksetItem(
    val bsId: Long = 0,
    val uid: Long = 0,
    val name: String = "",
    val members: Int = 0,
    val isFinance: Boolean = false,
    val selected: Boolean = false,
    val books: List<LinkbooksetBookRef> = emptyList(),
    val finance: LinkbooksetFinanceRef? = null,
    /** Raw fields of the entry. */
    val raw: Map<String, Any?> = emptyMap(),
)
