package cn.valrorio.book.pages.book.assess.assess

/**
 * Public, as the page's other files take these modes in their public functions.
 */
enum class LoadMode {
  NORMAL,
  REFRESH,
  DIALOG,
}
