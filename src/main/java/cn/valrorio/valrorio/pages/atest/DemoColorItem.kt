/*
 * Pairs a display name with an integer color resource id, and is visible only inside this file.
 */
package cn.valrorio.valrorio.pages.atest

private data class DemoColorItem(val name: String, val colorResId: Int)
