/*
 * Runs the given suspending block once and returns its Boolean result unchanged.
 */
package cn.valrorio.user.pages.home

internal suspend fun shared(block: suspend () -> Boolean) = block()
