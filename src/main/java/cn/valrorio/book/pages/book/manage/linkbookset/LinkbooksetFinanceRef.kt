package cn.valrorio.book.pages.book.manage.linkbookset

/** The end time of a finance book set. */
internal data class LinkbooksetFinanceRef(val endTime: String = "")
