package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.Calendar
import kotlin.reflect.KFunction

private fun PublishClueState.toRequestMap(userId: Long): Map<String, Any> {
    // An empty brand list still sends "brand" as an empty list.
    val brandMapList = brand.map { item ->
        mapOf(
            "brand" to item.brand,
            "series" to item.series,
            "carBrandId" to item.carBrandId,
            "carSeriesId" to item.carSeriesId
        )
    }

    return mapOf(
        "userId" to userId,
        "brand" to brandMapList,
        "carAge" to carAge,
        "startDate" to startDate,
        "endDate" to endDate,
        "outsideColor" to outsideColor,
        "insideColor" to insideColor,
        "buyType" to buyType,
        "licensePlate" to licensePlate,
        "city" to city,
        "days" to days,
        "remarks" to remarks
    )
}

// Range from the same month three years ago up to the current month, as "yyyy-MM".
private fun defaultDateRange(): Pair<String, String> {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so adding 1 gives 1–12; for example, MONTH 2 becomes "03".
    val month = calendar.get(Calendar.MONTH) + 1
    val end = "%04d-%02d".format(calendar.get(Calendar.YEAR), month)
    // Only the year changes, so both ends share the same month, e.g. "…-03" to "…-03".
    val start = "%04d-%02d".format(calendar.get(Calendar.YEAR) - 3, month)
    return start to end
}

private fun setClueState(state: MutableState<PublishClueState>, value: PublishClueState) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentCallbackFirst(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

private fun currentCallbackSecond(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

private fun currentCallbackThird(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

/**
 * Both 200 and 0 count as success; every other code, including negatives, is failure.
 */
private fun Int.isSuccessCode(): Boolean = this == 200 || this == 0
