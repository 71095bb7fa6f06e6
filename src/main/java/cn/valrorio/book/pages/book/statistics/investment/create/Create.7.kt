package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * One tab header: a bold label over a 44dp underline, both in activeColor while active.
 */
@Composable
private fun InvestmentTabItem(
    text: String,
    active: Boolean,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .height(50.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (active) activeColor else colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The underline is always laid out and only made transparent when inactive, so both tab
        // states keep the same height.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(6.dp)
                .background(if (active) activeColor else Color.Transparent, RoundedCornerShape(10.dp))
        )
    }
}

/**
 * Builds the bill form. Every row reads from bill, and edits go back only through the callbacks.
 */
@Composable
private fun InvestmentFormContent(
    visible: Boolean,
    tab: Int,
    bill: InvestmentBill,
    themeColor: Color,
    focusRequester: FocusRequester,
    overviewAuth: Boolean,
    onOpenBookkeeper: () -> Unit,
    onOpenItem: () -> Unit,
    onMoneyChange: (String) -> Unit,
    onMoneySubmit: () -> Unit,
    onOpenDate: () -> Unit,
    onRemarksChange: (String) -> Unit,
    onChooseImage: () -> Unit,
    onDeleteImage: (Int) -> Unit,
    onPreviewImage: (Int) -> Unit
) {
    // Returning before rememberScrollState drops the scroll state while hidden, so the form
    // reopens scrolled to the top.
    if (!visible) return
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        InvestmentFormRow("姓名", bill.bookkeeper.name, themeColor, showArrow = true, avatar = bill.bookkeeper.portrait, onClick = onOpenBookkeeper)
        InvestmentFormRow("事项名称", bill.itemName, themeColor, onClick = onOpenItem)
        // Tab 0 selects the "投入" labels; any other tab value falls through to the "转出" labels.
        InvestmentMoneyRow(if (tab == 0) "投入金额" else "转出金额", bill.money, themeColor, overviewAuth, focusRequester, onMoneyChange, onMoneySubmit)
        InvestmentFormRow(if (tab == 0) "投入日期" else "转出日期", dateText(bill.date), themeColor, multiline = true, onClick = onOpenDate)
        InvestmentRemarksBlock(bill.remarks, overviewAuth, onRemarksChange)
        InvestmentImagesRow(bill.imgList, onChooseImage, onDeleteImage, onPreviewImage)
        // This trailing 100dp block in the page background colour leaves empty space below the
        // images row at the end of the scroll.
        Spacer(modifier = Modifier.fillMaxWidth().height(100.dp).background(colorResource(R.color.color_F0F0F0)))
    }
}
