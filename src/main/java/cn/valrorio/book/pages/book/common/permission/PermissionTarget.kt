/*
 * Kinds of entity a permission toggle targets: a book or a store.
 */
package cn.valrorio.book.pages.book.common.permission

enum class PermissionTarget {
    Book,
    Store,
}
