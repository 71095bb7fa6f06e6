/*
 * Display data for one book member, built by loadZhongyunchuangContacts.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang

data class ZhongyunchuangContact(val userId: Long, val name: String, val portrait: String)
