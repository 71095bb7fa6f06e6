package cn.valrorio.book.pages.book.statistics.analysis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports leaving the page on the IO dispatcher.
 */
internal suspend fun leavePageOnIo(leavingPageId: Int) {
  // Only the service call runs on IO; the caller's context resumes afterwards.
  withContext(Dispatchers.IO) {
    leavePageBody(leavingPageId)
  }
}
