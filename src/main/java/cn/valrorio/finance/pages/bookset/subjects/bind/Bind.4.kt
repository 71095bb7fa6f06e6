package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

// Loads the bound items and then the custom subjects; without a book or account set all lists are emptied.
private suspend fun subjectsBindPageGet(
    bsId: Long,
    bookInfo: MutableState<BindBookInfo>,
    bindItems: MutableState<List<SubjectBindItem>>,
    statementItems: MutableState<List<BindSubItem>>,
    creditItems: MutableState<List<BindSubItem>>,
    projectItems: MutableState<List<BindSubItem>>,
    customItems: MutableState<List<BindSubItem>>,
    logger: Logger,
    bindBooksetInfo: MutableState<BindBooksetInfo>
) {
    val bookId = bookInfo.value.bookId
    // Ids of zero or below count as unset, and clearing every list keeps entries from an earlier
    // book from staying on screen.
    if (bookId <= 0 || bsId <= 0) {
        bindItems.value = emptyList()
        statementItems.value = emptyList()
        creditItems.value = emptyList()
        projectItems.value = emptyList()
        customItems.value = emptyList()
        return
    }

    subjectsBindPageGetBindItems(
        bsId = bsId,
        logger = logger,
        bookInfo = bookInfo,
        bindBooksetInfo = bindBooksetInfo,
        bindItems = bindItems
    )
    // Runs only after the bound-item load above has returned, since both calls are suspending and
    // sequential.
    subjectsBindPageGetCustomItems(
        bsId = bsId,
        logger = logger,
        bookInfo = bookInfo,
        statementItems = statementItems,
        creditItems = creditItems,
        projectItems = projectItems,
        customItems = customItems
    )
}

private fun subjectsBindPageOpenSetting(
    navTo: (String, Map<String, Any?>) -> Unit,
    bindBooksetInfo: MutableState<BindBooksetInfo>,
    bindItems: MutableState<List<SubjectBindItem>>,
    bookInfo: MutableState<BindBookInfo>,
    item: BindSubItem,
    type: Int
) {
    // Without a bound account set nothing is opened; the toast is the only feedback.
    if (bindBooksetInfo.value.bsId <= 0) {
        Uni.showToast("暂无绑定账套")
        return
    }
    // The same type is used here and in the route, so the debit and credit values sent match the
    // opened setting.
    val bindItem = subjectsBindPageLinkSub(bindItems, item, type)
    navTo(
        "pages/bookset/subjects/setting/setting", mapOf(
            "type" to type,
            "bookset" to bindBooksetInfo.value.toRouteMap(),
            "bookId" to bookInfo.value.bookId,
            "name" to item.name,
            "jie" to bindItem.jie,
            "jieName" to bindItem.jieName,
            "dai" to bindItem.dai,
            "daiName" to bindItem.daiName
        )
    )
}

private fun subjectsBindPageHandleBack(
    onBack: () -> Unit
) {
    // Any loading indicator still showing is closed before leaving, so it does not stay over the
    // previous page.
    Uni.hideLoading()
    onBack()
}

@Composable
private fun BindTabs(
    tabs: List<BindTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The index in the key keeps keys unique even when two tabs share a type.
        itemsIndexed(
            tabs,
            key = { idx, item -> "tab_${idx}_${item.type}" }
        ) { idx, item ->
            BindTabItemContent(
                tabs = tabs,
                activeTabIndex = activeTabIndex,
                pagerStatePage = pagerStatePage,
                onTabClick = onTabClick,
                idx = idx,
                item = item
            )
        }
    }
}
