/*
 * Module-internal Exception subclass carrying just a message string, without a cause.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

internal class SubjectsSettingException(message: String) : Exception(message)
