/*
 * Defines a checked-style exception that carries only a message, handed unchanged to Exception.
 */
package cn.valrorio.finance.pages.bookset.add.summary

class AddSummaryException(message: String) : Exception(message)
