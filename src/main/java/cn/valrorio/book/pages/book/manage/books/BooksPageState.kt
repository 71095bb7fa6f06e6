/*
 * Holds route flags and an event string for the books page.
 */
package cn.valrorio.book.pages.book.manage.books

data class BooksPageState(val toManage:Boolean = false,val backManager:Boolean = false,val onlyLook:Boolean = false,val event:String = "")
