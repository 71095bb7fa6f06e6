/*
 * Lays out a vertically scrolling form for one sale-typed daily bill: the item and amount rows, a
 * detail panel for the linked bookset shown once an amount exists, the remarks editor, the image
 * grid, a footer, then either approval timeline rows or record cards, and an optional refund card.
 * The approval flow overlay, the built-in keyboard and the date picker are stacked above the
 * scrolling column. The form keeps its own Compose states for the bill detail, the linked bookset,
 * the picker flags, the date, the against-tax flag and the expanded amount. Every row callback
 * passes those state objects, the shared keyboard controller, the loading, saving and read-only
 * flags and the caller's onFieldChange, onSubmit and onAction to a matching handle function.
 * Writes that a handler makes through a state object recompose the form.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.rememberApprFlowController
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * scope is not used by the layout itself. It reaches only handleAddLinkedItem and
 * handleDateConfirm. keyboard goes to every handler that takes a controller, even when
 * customKeyboard is supplied. customKeyboard only decides whether the built-in KeyboardCustom is
 * drawn at the end.
 */
@Composable
fun DailyCreateSaleForm(
    scope: CoroutineScope,
    book: SaleDailyCreateBook,
    keyboard: KeyboardCustomController,
    customKeyboard: KeyboardCustomController? = null,
    isEditable: Boolean,
    showApproval: Boolean,
    readOnly: Boolean,
    showHeader: Boolean,
    showTips: Boolean,
    showExtra: Boolean,
    approvalItem: CostRefundApprovalRecordItem? = null,
    approvalSteps: List<CostRefundApprovalStepItem> = emptyList(),
    timelineFlows: List<ApprTimelineFlow> = emptyList(),
    recordRows: List<Map<String, Any?>> = emptyList(),
    isLoading: Boolean = false,
    isSaving: Boolean = false,
    onCancel: (() -> Unit)? = null,
    onFieldChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onAction: (String, Any?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The focus manager is read once per composition and passed to the handlers, so they can act
    // on focus themselves.
    val focusManager = LocalFocusManager.current
    // The same controller instance is drawn by ApprFlow at the bottom of the Box and handed to
    // handleRemoveLinkedBookset. That handler can therefore drive the overlay this form shows.
    val controller = rememberApprFlowController()
    // The state is remembered with no key, so it is seeded from book.detail only on first
    // composition. A later book with another detail does not reseed it. The state object itself is
    // what handlers receive, so their writes land here.
    val detailState = remember { mutableStateOf(book.detail) }
    val detail by detailState
    // The lock is recomputed on every recomposition from the current detail and the read-only,
    // approval and saving flags. It hides the refund stamp and the refund card, and it goes to the
    // footer and to handleRemoveLinkedBookset.
    val isLocked = isReadonly(detail, readOnly, showApproval, isSaving)
    // Keyed on book, so passing a different book object resets the linked bookset to that book's
    // value. Within one book, the value set through the state given to handleAddLinkedItem
    // persists.
    val booksetState = remember(book) { mutableStateOf(book.linkedBookset) }
    val linkedBookset by booksetState
    // These three are plain reads of book, not state. They follow whatever book is passed on each
    // recomposition.
    val linkedItems = book.linkedItems
    val billItems = book.billItems
    val refundDetail = book.refundDetail
    // The picker flag starts false. Only handleSearchClear and handleDateDismiss receive this
    // state, so the picker at the bottom opens and closes through them.
    val dateOpenState = remember { mutableStateOf(false) }
    val dateOpen by dateOpenState
    // The date state is seeded once from bizDate and passed only to handleMoneyClick. The picker
    // itself reads detail.bizDate, not this state.
    val dateState = remember { mutableStateOf(detail.bizDate) }
    // Keyed on detail.isAgainstTax. A change of that field in detail recomputes the flag through
    // isAgainstTax, while a write by handleAgainstTaxChange holds until the field changes.
    val flagState = remember(detail.isAgainstTax) { mutableStateOf(isAgainstTax(detail.isAgainstTax)) }
    val againstTax by flagState
    // Keyed on detail.money, so every change of the amount resets the flag. For example, money ""
    // gives false and money "12.5" gives true, whatever handleMoneyClick or handleAgainstTaxChange
    // set before.
    val expandState = remember(detail.money) { mutableStateOf(detail.money.isNotEmpty()) }
    val amountExpanded by expandState
    // The remarks are trimmed before use, so a remark of only spaces counts as empty when building
    // attachments and when passed to the image handlers.
    val remarkText = detail.remarks.trim()
    // Attachments are rebuilt only when the image list or the trimmed remarks change. An edit that
    // adds trailing spaces to the remarks keeps the old list.
    val attachments = remember(detail.imgList, remarkText) { buildSaleAttachments(detail.imgList, remarkText) }
    // Starts with no selected attachment. Only handleAddLinkedItem gets this state.
    val pickerState = remember { mutableStateOf<SaleAttachment?>(null) }

    // Children of the Box are drawn in order. The scrolling column comes first, then ApprFlow, the
    // keyboard and the date picker on top of it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // One scroll state covers the whole form, including the refund card and the 120dp spacer
        // at its end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0))
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 科目 退款收入
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The item and amount rows sit in an inner column, so the refund stamp below can
                // be aligned over both within the same Box.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Refund bills show the refund titles and no arrow. The click still calls
                    // handleSaleItemClick in both cases, with the steps, the linked items and the
                    // cancel callback.
                    SaleTopRow(
                        title = if (isRefund(detail)) "退款项目" else "收入项目",
                        value = detail.itemName,
                        color = fieldColorRes(detail),
                        isArrow = !isRefund(detail),
                        onClick = {
                            handleSaleItemClick(
                                approvalSteps,
                                onAction,
                                book,
                                focusManager,
                                keyboard, // 传入键盘控制器
                                isLoading,
                                isSaving,
                                readOnly,
                                detailState,
                                linkedItems,
                                onCancel,
                                onFieldChange,
                                onSubmit,
                            )
                        }
                    )
                    // The amount row is enabled only when showApproval is true and hasApprovedStep
                    // finds none in approvalSteps. For example, showApproval true with one
                    // approved step leaves it disabled.
                    SaleMoneyRow(
                        title = if (isRefund(detail)) "退款金额" else "收入金额",
                        value = detail.money,
                        color = fieldColorRes(detail),
                        enabled = showApproval && !hasApprovedStep(approvalSteps),
                        isExpanded = amountExpanded,
                        onClick = {
                            handleMoneyClick(
                                approvalSteps,
                                focusManager,
                                keyboard, // 通过lambda捕获传递键盘控制器
                                isLoading,
                                isSaving,
                                readOnly,
                                detailState,
                                dateState,
                                flagState,
                                onFieldChange,
                                onSubmit,
                                expandState
                            )
                        },
                        onClear = {
                            handleMoneyClear(
                                showApproval,
                                isSaving,
                                isLoading,
                                readOnly,
                                detailState
                            )
                        }
                    )
                }
                // The stamp is shown only for a refund bill that is not locked. It is centred at
                // the top of the rows, 20dp down and 70dp square.
                if (isRefund(detail) && !isLocked) {
                    Image(
                        painter = painterResource(id = R.drawable.refund),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 20.dp)
                            .size(70.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // 关联账套部分
            if (detail.money.isNotBlank()) {
                // The panel appears only once the amount is non-blank. Its approvalSteps parameter
                // receives book.billItems, not the approvalSteps argument. The search field shows
                // an empty name when no bookset is linked.
                SaleDetailPanel(
                    detail = detail,
                    approvalSteps = billItems,
                    isEditable = isEditable,
                    showApproval = showApproval,
                    readOnly = readOnly,
                    showHeader = showHeader,
                    showTips = showTips,
                    showExtra = showExtra,
                    approvalItem = approvalItem,
                    searchBookName = linkedBookset?.booksetName.orEmpty(),
                    onSearchClick = {
                        handleSearchClick(
                            onAction,
                            book,
                            focusManager,
                            keyboard, // 传递键盘控制器
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            onFieldChange,
                            onSubmit
                        )
                    },
                    onSearchClear = {
                        handleSearchClear(
                            focusManager,
                            keyboard,
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            dateOpenState
                        )
                    },
                    onSearchChange = {
                        handleSearchChange(
                            onAction,
                            book,
                            billItems,
                            focusManager,
                            keyboard,
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            onFieldChange,
                            onSubmit
                        )
                    },
                    onRelationTypeChange = {
                        handleRelationTypeChange(
                            focusManager,
                            keyboard,
                            onAction,
                            detailState,
                            isLoading,
                            isSaving,
                            readOnly,
                            onFieldChange,
                            onSubmit
                        )
                    },
                    onRemoveLinkedBookset = {
                        handleRemoveLinkedBookset(
                            book,
                            controller,
                            isLocked,
                            focusManager,
                            keyboard, // 传递键盘控制器
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            onFieldChange,
                            onSubmit
                        )
                    },
                    onBookNameChange = {
                        handleBookNameChange(
                            detailState,
                            onFieldChange,
                            onSubmit,
                            it
                        )
                    },
                    onBookContentChange = {
                        handleBookContentChange(
                            detailState,
                            onFieldChange,
                            onSubmit,
                            it
                        )
                    },
                    onAddLinkedItem = {
                        handleAddLinkedItem(
                            scope,
                            focusManager,
                            keyboard, // 通过lambda捕获传递键盘控制器
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            onFieldChange,
                            onSubmit,
                            book,
                            onAction,
                            linkedItems,
                            booksetState,
                            pickerState
                        )
                    },
                    onRemoveLinkedItem = {
                        handleRemoveLinkedItem(
                            onAction,
                            book,
                            focusManager,
                            keyboard,
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            onFieldChange,
                            onSubmit,
                            it
                        )
                    },
                    isAgainstTax = againstTax,
                    onAgainstTaxChange = {
                        handleAgainstTaxChange(
                            focusManager,
                            keyboard, // 通过lambda捕获传递键盘控制器
                            isLoading,
                            isSaving,
                            readOnly,
                            detailState,
                            expandState,
                            onFieldChange,
                            onSubmit,
                            flagState
                        )
                    },
                    onSaleClear = {
                        handleSaleClear(
                            isSaving,
                            isLoading,
                            readOnly,
                            detailState
                        )
                    },
                )

            }

            // 备注信息部分
            SaleRemarksEditor(
                remarks = detail.remarks,
                enabled = showApproval,
                onRemarksChange = {
                    handleRemarksChange(
                        detailState,
                        onFieldChange,
                        onSubmit,
                        it
                    )
                },
                onRemarksClear = {
                    handleRemarksClear(
                        isSaving,
                        isLoading,
                        readOnly,
                        detailState
                    )
                },
            )
            // The grid is editable whenever showApproval is true. Add and preview pass the trimmed
            // remarks and the keyboard, retry passes the index with the submit callbacks, and
            // remove passes only onAction, the detail state and the index.
            DailyReliableImageGrid(
                images = detail.imgList,
                attachments = attachments,
                canEdit = showApproval,
                onAddClick = {
                    handleImageAdd(
                        attachments,
                        focusManager,
                        keyboard, // 通过lambda捕获传递键盘控制器
                        isLoading,
                        isSaving,
                        readOnly,
                        detailState,
                        remarkText
                    )
                },
                onRetryIndex = {
                    handleImageRetry(
                        detailState,
                        onFieldChange,
                        onSubmit,
                        it
                    )
                },
                onRemoveIndex = {
                    handleImageRemove(
                        onAction,
                        detailState,
                        it
                    )
                },
                onPreviewClick = {
                    handleImagePreview(
                        remarkText,
                        focusManager,
                        keyboard, // 传递键盘控制器
                        isLoading,
                        isSaving,
                        readOnly,
                        detailState,
                        it
                    )
                }
            )
            // The footer gets the same lock value that hides the refund stamp and card.
            SaleFooterInfo(
                isLocked = isLocked,
                detail = detail,
            )
            // Timeline rows take priority. Record cards are shown only when timelineFlows is empty
            // and recordRows is not, and neither list being filled shows nothing here.
            if (timelineFlows.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The third argument is true only for the last entry. For a list of three
                    // flows, it is false, false, true.
                    timelineFlows.forEachIndexed { index, item ->
                        ApprTimeline(
                            1,
                            item,
                            index == timelineFlows.lastIndex
                        )
                    }
                }
            } else if (recordRows.isNotEmpty()) {
                // This column is built only in the fallback branch, so it never appears together
                // with the timeline column.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Cards are numbered downward from the list size. For three rows, the first
                    // row gets 3, then 2, then 1.
                    recordRows.forEachIndexed { index, row ->
                        DailyCreateRecordCard(recordRows.size - index, row)
                    }
                }
            }

            // The refund card needs both an unlocked form and a non-null refund detail. It
            // receives book.bookId as bookset and the linked bookset's name, empty when there is
            // none.
            if (!isLocked && refundDetail != null) {

                    DailyCreateSaleRefundCard(
                        refund = refundDetail,
                        linkedItems = billItems,
                        isEditable = isEditable,
                        bookset = book.bookId,
                        bookName = linkedBookset?.booksetName.orEmpty(),
                        isSaving = isSaving,
                        onAction = onAction
                    )

            }
            // This leaves 120dp of scroll room below the last card.
            Spacer(Modifier.height(120.dp))
        }
        // The flow overlay is drawn after the column, so it sits above the form content.
        ApprFlow(controller = controller)
        // KeyboardCustom没有传入,使用默认布局
        if (customKeyboard == null) {
            // The built-in keyboard is drawn only when the caller supplies no customKeyboard. It
            // is driven by the same controller the handlers receive.
            KeyboardCustom(
                controller = keyboard,
            )
        }
        // The picker exists only while dateOpen is true. Closing it through handleDateDismiss
        // removes it from composition.
        if (dateOpen) {
            // Years run from 1990 to one past the current calendar year. A blank bizDate falls
            // back to nowDate(). With clearable false, onClear is wired to handleDateDismiss,
            // which takes the open flag. Confirming calls handleDateConfirm with the scope, the
            // book, the detail state and the picked value.
            DatePickerSingle(
                minYear = 1990,
                maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                selectedDate = detail.bizDate.ifBlank { nowDate() },
                format = "yyyy-MM-dd",
                title = if (isRefund(detail)) "支出日期" else "收款日期",
                backClose = true,
                clearable = false,
                onConfirm = {
                    handleDateConfirm(
                        scope,
                        book,
                        detailState,
                        onFieldChange,
                        onSubmit,
                        it
                    )
                },
                onClear = {
                    handleDateDismiss(dateOpenState)
                }
            )
        }
    }
}
