/*
 * File-private invite details; every field has a default, so it builds without arguments.
 */
package cn.valrorio.book.pages.book.manage.contacts.invite

private data class InviteInfo(
    val name: String = "",
    val bookId: Long = 0,
    val bookName: String = "我的账本"
)
