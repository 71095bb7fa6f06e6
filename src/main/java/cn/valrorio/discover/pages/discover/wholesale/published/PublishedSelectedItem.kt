/*
 * Pairs a type string with a text string; equality and hashing use both fields.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

internal data class PublishedSelectedItem(val type: String, val text: String)
