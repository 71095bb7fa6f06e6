package cn.valrorio.discover.pages.discover.wholesale.publish.bills

/**
 * Content-type lambda that ignores its argument and always returns null.
 */
private val NoContentType: (Any?) -> Any? = { null }
