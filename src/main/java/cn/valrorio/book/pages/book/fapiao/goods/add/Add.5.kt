package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan

@Composable
// 关键结构：外层统一键盘避让，保存按钮在内容底部，选择器盖在页面之上。
private fun GoodsAddContent(
    info: GoodsAddInfo,
    hasUnsavedChanges: Boolean,
    showMore: Boolean,
    picker: GoodsPickerState?,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onChange: (key: String, value: String) -> Unit,
    onGoodsCode: () -> Unit,
    onToggleDiscount: () -> Unit,
    onToggleTaxMark: () -> Unit,
    onOpenTaxRate: () -> Unit,
    onOpenDiscountType: () -> Unit,
    onToggleMore: () -> Unit,
    onDismissPicker: () -> Unit,
    onPickerSelect: (GoodsPickerItem) -> Unit
) {
    val background = colorResource(R.color.color_F0F0F0)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            NavBar(
                title = "新增商品",
                righter = if (info.isEditing) "删除" else "",
                onBackAction = onBack,
                onRighterAction = onDelete,
                showSave = hasUnsavedChanges,
                onSaveAction = onSave
            )
            // weight(1f) gives the scrolling form only the height left over, so the save button
            // below it stays on screen however long the form grows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(background)
                    .verticalScroll(rememberScrollState())
            ) {
                GoodsInputRow("商品名称", "goodsName", "请输入", true, info, onChange)
                GoodsCodeRow(info, onGoodsCode)
                // The classification row is shown only after a goods code is set. Its empty click
                // handler makes it display-only.
                if (info.goodsCode.isNotBlank()) {
                    GoodsSelectRow("税收分类简称", info.goodsSimName, "请选择", true, {})
                }
                GoodsSelectRow("是否使用优惠政策", if (info.useDiscount) "使用" else "不使用", "请选择", true, onToggleDiscount)
                if (info.useDiscount) {
                    GoodsSelectRow("优惠政策类型", info.discountType, "请选择", true, onOpenDiscountType)
                }
                GoodsSelectRow("税率", info.taxRate, "请选择", true, onOpenTaxRate)
                // Display-only as well: the text comes from freeTypeText and tapping does nothing.
                GoodsSelectRow("免税类型", freeTypeText(info), "", true, {})
                GoodsSelectRow("含税标志", if (info.taxMark) "含税" else "不含税", "请选择", true, onToggleTaxMark)

                if (showMore) {
                    GoodsInputRow("自定义商品编码", "customCode", "请输入", false, info, onChange)
                    GoodsInputRow("商品简码", "simCode", "请输入", false, info, onChange)
                    GoodsInputRow("规格型号", "goodsType", "请输入", false, info, onChange)
                    GoodsInputRow("计量单位", "goodsUnit", "请输入", false, info, onChange)
                    GoodsInputRow("单价", "goodsPrice", "请输入", false, info, onChange, KeyboardType.Decimal)
                    // Exact string match, so the three vehicle fields appear only for that
                    // classification name, and only while "more" is expanded.
                    if (info.goodsSimName == "机动车") {
                        GoodsInputRow("产地", "originPlace", "请输入", false, info, onChange)
                        GoodsInputRow("厂牌型号", "brandModel", "请输入", false, info, onChange)
                        GoodsInputRow("生产企业名称", "manuEnterprise", "请输入", false, info, onChange)
                    }
                    GoodsCommentRow(info.comment) { onChange("comment", it) }
                }
                MoreRow(showMore, onToggleMore)
                // Extra trailing space lets the last rows scroll well above the bottom edge.
                Spacer(Modifier.height(300.dp))
            }
            // Calls the same onSave as the nav bar's save action. Only the label depends on
            // isEditing.
            BottomSaveAction(if (info.isEditing) "确定保存" else "确定新增", onSave)
        }
        // Declared last in the Box, so the picker is drawn above the whole page, nav bar included.
        GoodsPickerPanel(
            picker = picker,
            onDismiss = onDismissPicker,
            onSelect = onPickerSelect
        )
    }
}
