/*
 * Holds a title and a route name; data-class equality compares both.
 */
package cn.valrorio.valrorio.pages.atest

data class TestPageEntry(val title: String, val routeName: String)
