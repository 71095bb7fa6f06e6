package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Placeholder for an empty investment list: a loading animation while loading, otherwise a hint text.
@Composable
private fun InvestmentEmptyBlock(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp, bottom = 60.dp)
                    .size(width = 90.dp, height = 60.dp)
            )
        } else {
            Text(
                text = "暂无资金变动记录",
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 70.dp)
            )
        }
    }
}

// Prefers the runtime user id when it is positive, otherwise falls back to the logged-in user's id.
private fun resolveUserId(): Long {
    return getUserService().runtimeUserId.takeIf { it > 0L }
        ?: getUserService().user.userId
}

// Posts the check-all request, refreshes the list, then reloads and applies the summary.
private suspend fun checkAll(
    requestBody: () -> Map<String, Any?>,
    setSummary: (InvestmentStatSummaryData) -> Unit,
    updateList: () -> Unit,
    logger: Logger
) {
    Uni.showLoading("正在核对")
    try {
        val response = withContext(Dispatchers.IO) {
            // requestBody is called again for each post, so both requests get a freshly built
            // body.
            getHttpManager().post("accountBook/investment/checkAll", requestBody())
        }
        // Any non-200 code stops the flow before the list refresh, showing the server message or
        // "核对失败" when it has none.
        if (response.responseCode() != 200) {
            Uni.hideLoading()
            Uni.showToast(response.responseMsg("核对失败"))
            return
        }
        // The list is refreshed before the summary request, so the success toast shows even if the
        // summary later fails.
        updateList()
        Uni.hideLoading()
        Uni.showToast("已全部核对")
        val summaryResponse = withContext(Dispatchers.IO) {
            getHttpManager().post("accountBook/get/investment/data/v2", requestBody())
        }
        // A non-200 summary response, or data that converts to null, leaves the current summary
        // unchanged without any message.
        if (summaryResponse.responseCode() == 200) {
            summaryResponse["data"].unwrapSummaryData().toInvestmentSummaryData()?.let(setSummary)
        }
    } catch (e: Exception) {
        // Logs the exception itself when it has no message.
        logger.error("[InvestmentFlow] check all failed", e.message ?: e)
        // Exceptions from either request end up here, including one thrown after the success toast
        // has already shown.
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}
