/*
 * Two load modes, NORMAL and DIALOG, held as plain enum constants without data.
 */
package cn.valrorio.book.pages.book.daily.statistics

private enum class LoadMode {
    NORMAL, DIALOG
}
