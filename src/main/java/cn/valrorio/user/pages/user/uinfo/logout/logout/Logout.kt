/*
 * Shows the account-cancellation notice page: a scrolling scaffold with a title and back action
 * holds a notice card and a "下一步" button. Colors are resolved once in the page and passed down, so
 * the heading, the last notice and the button share one red. Tapping the button calls onNavigate
 * with REASON_ROUTE and an empty parameter map.
 */
package cn.valrorio.user.pages.user.uinfo.logout.logout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserScrollScaffold

/**
 * 注销原因页路由，点击“下一步”后跳转。
 */
private const val REASON_ROUTE = "pages/user/uinfo/logout/reason/reason"

/**
 * 注销须知条目，最后一条以红色高亮显示。
 */
private val noticeTexts = listOf(
  "1，账号注销后，此账号之前产生和记录的所有内容、资产、信息等都无法继续保留；",
  "2，账号注销后，此账号之前的积分、优惠券、等虚拟资产都将清零作废；",
  "3，账号注销后，账号管理的钱包中的余额也将不予保留，建议注销前提现至您相关的银行卡；",
  "4，账号注销后，此账号之前建立的账本和店铺内所有车辆信息等内容将清空作废；建议注销前提前做好相关备份；",
  "5，账号注销后，此账号之前加入的账本和店铺都将被强制退出所有身份，如果是创建人身份，将自动删除账本并剔除账本和店铺内其他成员，建议提前做好相关信息的备份和通知其他相关人员；",
  "6，点击“下一步”，表示您已确认以上须知，确定需要注销此账号。"
)

/**
 * 注销须知页面。
 * @param params 页面参数，暂未使用。
 * @param onBack 返回。
 * @param onNavigate 跳转下一步（传 REASON_ROUTE）。
 */
@Composable
fun UcenterUinfoLogoutPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val pageBackground = colorResource(R.color.color_F0F0F0)
  val panelBackground = colorResource(R.color.color_FFFFFF)
  val defaultTextColor = colorResource(R.color.color_606060)
  // The red is built in code rather than read from resources, and the same value is passed to both
  // the card and the button.
  val primaryRed = Color(0xFFC40000)

  UserScrollScaffold(
    title = "注销须知-车商记",
    onBack = onBack,
    backgroundColor = pageBackground,
  ) {
    // The card and button are stacked inside the scaffold's content, card first.
    LogoutNoticeCard(
      panelBackground = panelBackground,
      defaultTextColor = defaultTextColor,
      primaryRed = primaryRed,
    )
    // The trailing lambda becomes the button's onClick, so it is the page's only forward
    // navigation.
    LogoutNextButton(primaryRed = primaryRed) {
      onNavigate(REASON_ROUTE, emptyMap())
    }
  }
}

@Composable
private fun LogoutNoticeCard(
  panelBackground: Color,
  defaultTextColor: Color,
  primaryRed: Color,
) {
  // Modifier order matters: the top padding comes before background, leaving a 5dp strip of page
  // color above the panel, while the bottom padding comes after it and extends the white panel
  // 15dp below the last item.
  Column(
    modifier = Modifier
      .padding(top = 5.dp)
      .fillMaxWidth()
      .background(panelBackground)
      .padding(bottom = 15.dp),
  ) {
    Text(
      text = "在注销前请您仔细确认以下须知：",
      color = primaryRed,
      fontSize = displayService.getFontSize(17f).sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier
        .padding(start = 10.dp, top = 10.dp)
        .fillMaxWidth(0.95f),
      textAlign = TextAlign.Start,
    )

    // Only the entry whose index equals lastIndex turns red; with six entries that is index 5. An
    // empty list would still show the heading.
    noticeTexts.forEachIndexed { index, text ->
      val isLast = index == noticeTexts.lastIndex
      // Line height goes through the same getFontSize call as the font size, so spacing scales
      // with the text.
      Text(
        text = text,
        color = if (isLast) primaryRed else defaultTextColor,
        fontSize = displayService.getFontSize(15f).sp,
        lineHeight = displayService.getFontSize(19f).sp,
        modifier = Modifier
          .padding(start = 10.dp, top = 5.dp)
          .fillMaxWidth(0.95f),
        textAlign = TextAlign.Start,
      )
    }
  }
}

@Composable
private fun LogoutNextButton(
  primaryRed: Color,
  onClick: () -> Unit,
) {
  // The full-width outer box centers the narrower 95% button and adds the 40dp gap above it.
  Box(
    modifier = Modifier
      .padding(top = 40.dp)
      .fillMaxWidth(),
    contentAlignment = Alignment.Center,
  ) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded shape. The 30dp radius exceeds half the 42dp height, giving fully round ends.
    Box(
      modifier = Modifier
        .fillMaxWidth(0.95f)
        .height(42.dp)
        .clip(RoundedCornerShape(30.dp))
        .background(primaryRed)
        .clickable { onClick() },
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = "下一步",
        color = Color.White,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}
