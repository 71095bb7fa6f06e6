package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载当前账本的车车记、日常记支出与收入项目，写入各列表状态 */
private suspend fun subjectsBindPageGetCustomItems(
    userId: Long,
    logger: Logger,
    bookInfoState: MutableState<BindBookInfo>,
    carExpenseState: MutableState<List<BindSubItem>>,
    carIncomeState: MutableState<List<BindSubItem>>,
    dailyExpenseState: MutableState<List<BindSubItem>>,
    dailyIncomeState: MutableState<List<BindSubItem>>
) {
    // 账本或用户无效时清空全部列表
    if (bookInfoState.value.bookId <= 0L || userId <= 0L) {
        carExpenseState.value = emptyList()
        carIncomeState.value = emptyList()
        dailyExpenseState.value = emptyList()
        dailyIncomeState.value = emptyList()
        return
    }
    try {
        // The four fetches run one after another on the IO dispatcher, each waiting for the
        // previous one.
        val carCost = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "car", "支出")
        }
        val carIncome = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "car", "收入")
        }
        val dailyCost = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "daily", "支出")
        }
        val dailyIncome = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "daily", "收入")
        }
        // Lists are written only after all four fetches return, so a failure in any fetch leaves
        // every list at its previous value rather than a mix of old and new.
        carExpenseState.value = buildSubs(carCost, false)
        carIncomeState.value = buildSubs(carIncome, true)
        dailyExpenseState.value = buildSubs(dailyCost, false)
        dailyIncomeState.value = buildSubs(dailyIncome, true)
    } catch (e: Exception) {
        // Failures are only logged; the caller gets no error and the lists keep their earlier
        // contents.
        logger.error("[SubjectsBind] 获取项目失败", e.message ?: "")
    }
}
