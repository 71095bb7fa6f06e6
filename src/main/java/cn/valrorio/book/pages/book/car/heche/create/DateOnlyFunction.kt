package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the create page's getDateOnly helper.
internal class DateOnlyFunction(private val date: MutableState<String>) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "getDateOnly",
    "BookCarHecheCreateCreatePage\$getDateOnly(Landroidx/compose/runtime/MutableState;Ljava/lang/String;)Ljava/lang/String;",
    0
), (String) -> String {
    /**
     * Passes the argument with the date state to getDateOnly and returns its result as is.
     */
    override fun invoke(p0: String): String = CreateKt.`BookCarHecheCreateCreatePage$getDateOnly`(date, p0)
}
