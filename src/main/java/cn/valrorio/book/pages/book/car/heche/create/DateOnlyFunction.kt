package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState

// Function reference to the create page's getDateOnly helper.
internal class DateOnlyFunction(private val date: MutableState<String>) : (String) -> String {
    /**
     * Passes the argument with the date state to getDateOnly and returns its result as is.
     */
    override fun invoke(p0: String): String = getDateOnly(date, p0)
}
