package cn.valrorio.book.pages.book.assess.assess

/**
 * Private, so nothing outside this file can read these modes.
 */
private enum class LoadMode {
  NORMAL,
  REFRESH,
  DIALOG,
}
