package cn.valrorio.finance.pages.bookset.manage.subject.subject

/** Default content type for list items: none. */
val defaultContentType: (Any?) -> Any? = { _ -> null }
