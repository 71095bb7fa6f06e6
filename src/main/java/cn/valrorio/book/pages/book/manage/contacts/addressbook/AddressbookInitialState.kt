/*
 * Carries a screen's starting title, a callback event string, and two preset contact lists, one
 * selected and one ignored.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

internal data class AddressbookInitialState(
    val title: String = "通讯录",
    val callbackEvent: String = "",
    val selected: List<ReturnContactItemState> = emptyList(),
    val ignore: List<ReturnContactItemState> = emptyList(),
)
