/*
 * A plain Exception subclass that carries only a message and adds no state of its own.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

class SubjectsBindException(message: String) : Exception(message)
