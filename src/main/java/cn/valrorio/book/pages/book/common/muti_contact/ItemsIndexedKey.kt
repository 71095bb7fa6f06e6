package cn.valrorio.book.pages.book.common.muti_contact
