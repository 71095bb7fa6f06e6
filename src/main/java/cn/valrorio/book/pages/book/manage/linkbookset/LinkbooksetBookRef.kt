package cn.valrorio.book.pages.book.manage.linkbookset

/** A book referenced by a linked book set item. */
internal data class LinkbooksetBookRef(val bookId: Long = 0, val bookName: String = "")
