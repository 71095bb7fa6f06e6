/*
 * Loads the current book and prepares the fail customer list for it. The book info is fetched
 * first, and a saved filter for this user and book is read before anything is reset. This order
 * lets a book switch wipe the list state and then reapply that filter. The follow-person name is
 * fixed when not in root, and a full reload runs only when the list has never loaded.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger

suspend fun failLoadBook(
    listUiState: CustomerListUiState,
    preserveFilterState: Boolean,
    isLoadingState: MutableState<Boolean>,
    firstLoadingState: MutableState<Boolean>,
    bookState: MutableState<FailBookInfo>,
    lastBookIdState: MutableState<Long>,
    simpleMode: Boolean,
    pageState: FailPageState,
    paramState: MutableState<FailParam>,
    selectedListState: MutableState<List<FailSelectedFilterItem>>,
    keywordState: MutableState<String>,
    dataListState: MutableState<List<CustomerListItem>>,
    conditionState: MutableState<FailCondition>,
    listState: LazyListState,
    pendingReloadState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    logger: Logger,
    errIndexState: MutableIntState
) {
    // On a repeat visit with no load in flight, the first-load flag is turned off before the book
    // is fetched.
    if (listUiState.loadedOnce && !isLoadingState.readIsLoading()) {
        firstLoadingState.writeFirstLoading(false)
    }
    val bookInfo = fetchBookInfo()
    // The saved filter is looked up before the reset below, keyed by user, book and tab type 2. It
    // stays null when preservation is off.
    val savedFilterState = if (preserveFilterState) {
        CustomerFilterStateStore.get(
            userId = getUserService().user.userId,
            bookId = bookInfo.bookId,
            tabType = 2
        )
    } else {
        null
    }

    bookState.writeBook(bookInfo)
    // Reset and filter restore happen only when the book id differs from the last one seen, so
    // calling again for the same book keeps the current filters. The new id is recorded before the
    // reset runs.
    if (bookInfo.bookId != lastBookIdState.readLastBookId()) {
        lastBookIdState.writeLastBookId(bookInfo.bookId)
        resetByBook(
            simpleMode = simpleMode,
            failListUiState = listUiState,
            pageState = pageState,
            bookState = bookState,
            paramState = paramState,
            selectedListState = selectedListState,
            keywordState = keywordState,
            dataListState = dataListState,
            conditionState = conditionState,
            bookInfo = bookInfo
        )
        // The saved filter is applied on top of the defaults that resetByBook just wrote. When
        // preservation is off or no saved state is returned, the reset state stands.
        savedFilterState?.let { savedState ->
            applyFilter(
                paramState = paramState,
                keywordState = keywordState,
                selectedListState = selectedListState,
                data = FailFilterResultData(
                    types = savedState.types,
                    levels = savedState.levels,
                    customerSources = savedState.customerSources,
                    links = savedState.links.map { link ->
                        FailLinkInfo(
                            bookId = link.bookId,
                            name = link.name
                        )
                    }
                )
            )
            // pageIndex goes back to 1 so paging starts over. For the text fields, a blank saved
            // value falls back to what the reset left; for example, a blank saved dateType keeps
            // the current dateType. search is copied even when blank, and followPersonInfo takes
            // userId and portrait as saved, with only its name falling back.
            paramState.writeParam(
                paramState.readParam().copy(
                    pageIndex = 1,
                    followPerson = savedState.followPerson.ifBlank {
                        paramState.readParam().followPerson
                    },
                    followPersonInfo = FailPersonInfo(
                        userId = savedState.followPersonInfo.userId,
                        name = savedState.followPersonInfo.name.ifBlank {
                            paramState.readParam().followPersonInfo.name
                        },
                        portrait = savedState.followPersonInfo.portrait
                    ),
                    dateType = savedState.dateType.ifBlank {
                        paramState.readParam().dateType
                    },
                    startDate = savedState.startDate.ifBlank {
                        paramState.readParam().startDate
                    },
                    endDate = savedState.endDate.ifBlank {
                        paramState.readParam().endDate
                    },
                    search = savedState.search
                )
            )
            // The keyword field gets the same search value that was written into the params, so
            // the two agree.
            keywordState.writeKeyword(savedState.search)
        }
    }

    // When isRoot decides from mode and book that this is not root, the follow-person name in the
    // params goes through fixFollowPersonName.
    if (!isRoot(simpleMode, bookState, bookInfo)) {
        bookState.fixFollowPersonName(paramState, bookInfo)
    }

    // A full reload runs only before the list has loaded once, and it does not keep the back
    // position. Later calls only update the book and filter state here.
    if (!listUiState.loadedOnce) {
        reload(
            listState = listState,
            pageState = pageState,
            dataListState = dataListState,
            conditionState = conditionState,
            isLoadingState = isLoadingState,
            pendingReloadState = pendingReloadState,
            refreshingState = refreshingState,
            loadingMoreState = loadingMoreState,
            failListUiState = listUiState,
            logger = logger,
            bookState = bookState,
            paramState = paramState,
            errIndexState = errIndexState,
            firstLoadingState = firstLoadingState,
            preserveBackPosition = false
        )
    }
}
