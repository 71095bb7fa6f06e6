/*
 * Keeps one set of daily statistics parameters per book id and tracks the current book. Reads and
 * partial updates act on the current book's entry, which is created on demand.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyFilterParams

class BookStatisticsDailyService private constructor() {
  private val paramsByBook = mutableMapOf<Long, DailyStatisticsParams>()
  var currentBookId = 0L

  /**
   * Avoids a JVM signature clash with the setter generated for the currentBookId property.
   */
  @JvmName("selectCurrentBookId")
  fun setCurrentBookId(bookId: Long) {
    // Ids at or below zero are ignored; switching to a different book resets that book's stored
    // parameters to defaults, while re-selecting the same id keeps them.
    if (bookId <= 0L) return
    if (currentBookId != bookId) {
      currentBookId = bookId
      paramsByBook[bookId] = DailyStatisticsParams()
    }
  }

  fun getDailyStatParams(): DailyStatisticsParams {
    // Before any book is selected, this stores an entry under id 0.
    val params = paramsByBook[currentBookId] ?: DailyStatisticsParams().also {
      paramsByBook[currentBookId] = it
    }
    return params.copyData()
  }

  fun updateDailyStatParams(partial: DailyStatisticsParamsUpdate): DailyStatisticsParams {
    val next = getDailyStatParams()
    // Null fields are skipped, so an update that sets only startDate keeps the other four values.
    partial.pageIndex?.let { next.pageIndex = it }
    partial.dateType?.let { next.dateType = it }
    partial.startDate?.let { next.startDate = it }
    partial.endDate?.let { next.endDate = it }
    partial.selectAll?.let { next.selectAll = it }
    paramsByBook[currentBookId] = next
    return next.copyData()
  }

  /** Only the date fields are taken from the daily filter; paging restarts at page 1 with selectAll on. */
  fun updateParamsFromDaily(dailyParams: DailyFilterParams): DailyStatisticsParams {
    return updateDailyStatParams(
      DailyStatisticsParamsUpdate(
        pageIndex = 1,
        dateType = dailyParams.dateType,
        startDate = dailyParams.startDate,
        endDate = dailyParams.endDate,
        selectAll = true
      )
    )
  }

  companion object {
    @Volatile
    private var instance: BookStatisticsDailyService? = null

    fun getInstance(): BookStatisticsDailyService {
      // The second check inside the lock stops two threads from both constructing an instance.
      return instance ?: synchronized(this) {
        instance ?: BookStatisticsDailyService().also { instance = it }
      }
    }
  }
}

val bookStatisticsDailyService: BookStatisticsDailyService = BookStatisticsDailyService.getInstance()
