package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Recomposition restart entry points: each one calls its row again with the
// "changed" flags forced, so the row is recomposed.
private fun SaleMoneyRowLambda134(
    title: String,
    subtitle: String,
    amount: Int,
    isLoss: Boolean,
    canManageIncome: Boolean,
    onEditIncome: () -> Unit,
    onToggleLoss: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    // Bit 0 is ORed into changed, not assigned, so the per-parameter bits from the first call are
    // kept. updateChangedFlags then adjusts those bits before the row runs again.
    SaleMoneyRow(
        title,
        subtitle,
        amount,
        isLoss,
        canManageIncome,
        onEditIncome,
        onToggleLoss,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SalePanelRowLambda170(
    label: String,
    onClick: () -> Unit,
    loss: Boolean,
    height: Float,
    trailing: Function2<Any?, Any?, Unit>,
    content: Function3<*, Any?, Any?, Unit>,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    // default is passed on as received, so parameters that took their default values in the first
    // call also take them on restart.
    SalePanelRow_jIwJxvA(
        label,
        onClick,
        loss,
        height,
        trailing,
        content,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

private fun SalePersonDateRowLambda162(
    detail: CostRefundDailyBillDetail,
    onPersonClick: () -> Unit,
    onDateClick: () -> Unit,
    dateText: String,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    // default is passed on unchanged here too, so a restart keeps the same parameters at their
    // default values.
    SalePersonDateRow(
        detail,
        onPersonClick,
        onDateClick,
        dateText,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

private fun SaleReadonlyBoxLambda199(
    label: String,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleReadonlyBox(
        label,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SaleRemarksEditorLambda218(
    value: String,
    editing: Boolean,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleRemarksEditor(
        value,
        editing,
        onValueChange,
        onSave,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SaleSubjectRowLambda192(
    label: String,
    value: String,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleSubjectRow(
        label,
        value,
        onClick,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SaleToggleRowLambda174(
    selectedType: Int,
    label: String,
    checked: Boolean,
    hint: String,
    onSwitch: () -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    // Arguments go back in the same order as the row's own parameter list. The restart only works
    // if this order matches that signature.
    SaleToggleRow(
        selectedType,
        label,
        checked,
        hint,
        onSwitch,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

private fun SaleTopRowLambda127(
    label: String,
    value: String,
    amount: Int,
    loss: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleTopRow(
        label,
        value,
        amount,
        loss,
        onClick,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SaleVoucherMoneyRowLambda197(
    value: String,
    loss: Boolean,
    canManageIncome: Boolean,
    onClick: () -> Unit,
    onSwitch: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleVoucherMoneyRow(
        value,
        loss,
        canManageIncome,
        onClick,
        onSwitch,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

private fun SaleVoucherSectionLambda189(
    detail: CostRefundDailyBillDetail,
    enabled: Boolean,
    remarks: String,
    onVoucherClick: () -> Unit,
    onRemarksChange: Function1<Any?, Unit>,
    canManageIncome: Boolean,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleVoucherSection(
        detail,
        enabled,
        remarks,
        onVoucherClick,
        onRemarksChange,
        canManageIncome,
        onEdit,
        onSave,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * This never returns normally and always throws thrown as is, without wrapping. The
 * RuntimeException return type lets a caller write throw rethrow(e) where an expression is
 * required. T is not used in the body.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}
