package cn.valrorio.shop.pages.shop.manage.contacts.books

/** 账本联系人成员 */
internal data class BookContact(
    val userId: Long = 0
)
