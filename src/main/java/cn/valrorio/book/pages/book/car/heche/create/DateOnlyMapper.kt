/*
 * Adapts the date state into a String-to-String function that forwards each raw value, with that
 * state, to bookCarHecheCreateCreatePageGetDateOnly.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState

internal class DateOnlyMapper(
    private val date: MutableState<String>
) : (String) -> String {
    override fun invoke(raw: String): String = bookCarHecheCreateCreatePageGetDateOnly(date, raw)
}
