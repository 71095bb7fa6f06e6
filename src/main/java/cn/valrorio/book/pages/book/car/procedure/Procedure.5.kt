package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// One material row with its selection toggle and required mark, followed by
// the extra input rows some materials need once they are selected.
@Composable
fun ProcedureItemCell(
    item: ProcedureMatItem,
    index: Int,
    billType: String,
    canEdit: Boolean,
    compulsoryInsurance: String,
    commercialInsurance: String,
    onItemTap: (Int) -> Unit,
    onItemMoneyChange: (Int, String) -> Unit,
    onCompulsoryInsuranceTap: () -> Unit,
    onCommercialInsuranceTap: () -> Unit,
    onGuaranteePeriodTap: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 材料项行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .clickable { onItemTap(index) }
                .padding(top = 12.5.dp, bottom = 12.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the name take the leftover width and ellipsize on one line, so the
            // toggle image always stays visible at the end.
            Row(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = getMaterialDisplayName(item.name),
                    color = colorResource(if (item.selected) R.color.color_C40000 else R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                if (isRequiredMaterial(item.name, billType)) {
                    Text(
                        text = "(必要材料)",
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        modifier = Modifier.padding(start = 7.5.dp)
                    )
                }
            }
            // The toggle image has no click handler of its own. Taps are handled by the whole
            // row's clickable, which calls onItemTap(index).
            Image(
                painter = painterResource(id = if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(22.dp)
            )
        }

        // 分割线
        ProcedureDivider()

        // 车辆合格证号输入
        if (item.name == "车辆合格证" && item.selected) {
            // item.money carries the certificate number for this material. Edits go back through
            // onItemMoneyChange by index, so the caller updates the stored item.
            ProcedureInputRow(
                label = "合格证号",
                value = item.money,
                placeholder = "请输入",
                enabled = canEdit,
                maxLength = 30,
                keyboardType = KeyboardType.Text,
                onValueChange = { onItemMoneyChange(index, it) }
            )
        }

        // 交强险保单到期日
        if (item.name == "交强险保单" && item.selected) {
            // Both insurance expiry dates come from caller parameters rather than from the item,
            // since item.money is already used for the commercial amount.
            ProcedureDateRow(
                label = "交强险到期日",
                value = compulsoryInsurance,
                placeholder = "请选择",
                onClick = onCompulsoryInsuranceTap
            )
            ProcedureDivider()
        }

        // 商业险保单到期日与金额
        if (item.name == "商业险保单" && item.selected) {
            ProcedureDateRow(
                label = "商业险到期日",
                value = commercialInsurance,
                placeholder = "请选择",
                onClick = onCommercialInsuranceTap
            )
            ProcedureDivider()
            // Here item.money holds the commercial insurance amount, limited to 9 characters with
            // a decimal keyboard. The certificate number row above uses the same field as free
            // text, so its contents depend on the material name.
            ProcedureInputRow(
                label = "商业险金额",
                value = item.money,
                placeholder = "请输入",
                enabled = canEdit,
                maxLength = 9,
                keyboardType = KeyboardType.Decimal,
                unit = "元",
                onValueChange = { onItemMoneyChange(index, it) }
            )
        }

        // 新车质保到期日
        if (item.name == "新车质保" && item.selected) {
            // The guarantee expiry date is stored in item.money, the same field that other
            // materials use for a number or an amount. The date picker behind onGuaranteePeriodTap
            // is expected to write it back there.
            ProcedureDateRow(
                label = "新车质保到期日",
                value = item.money,
                placeholder = "请选择",
                onClick = onGuaranteePeriodTap
            )
            ProcedureDivider()
        }
    }
}
