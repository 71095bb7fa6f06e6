/*
 * Enumerates three load modes, NORMAL, REFRESH and DIALOG, with no attached data or behaviour.
 */
package cn.valrorio.book.pages.book.exits

enum class LoadMode {
    NORMAL,
    REFRESH,
    DIALOG
}
