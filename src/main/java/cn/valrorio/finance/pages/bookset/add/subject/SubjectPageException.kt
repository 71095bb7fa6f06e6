/*
 * Plain Exception subclass whose only data is the given message.
 */
package cn.valrorio.finance.pages.bookset.add.subject

class SubjectPageException(message: String) : Exception(message)
