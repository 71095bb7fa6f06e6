/*
 * Adds the rows of a car setting list to the LazyListScope passed in as content, choosing each row
 * from the layout mode and the bill's flags. The agency row always comes first and a 24 dp spacer
 * always comes last. Between them, the wide layout adds a card, an optional maintenance or staff
 * row, a price row and a battery row. The compact layout replaces all of these with one compact
 * price row. Every row after the agency row is handed the same MutableState bill, so each reads
 * the current bill through that shared holder, and most rows also get the shared submit callback.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.pages.shop.car.details.components.agency.Agency
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon

// List builder of another version of the car setting tab (agency row, card, maintenance, staff, price, battery and footer
// items) that nothing calls: CardContent, MaintenanceItem, StaffItem, PriceItem, BatteryItem, PriceItemCompact and
// FooterItem exist in no file; the tab builds its list in Setting() in Setting.kt.
private fun SettingLazyColumn(
    isCompact: Boolean,
    showPrimaryMaintain: Boolean,
    showSecondaryMaintain: Boolean,
    hasMaintenance: Boolean,
    car: SettingCar,
    shop: SettingShop,
    submit: (Any?, Any?) -> Unit,
    state: MutableState<SettingBill>,
    isSelected: Boolean,
    scope: CoroutineScope,
    yearField: String,
    attachPath: String,
    keyboardController: KeyboardCustomController,
    selectController: SelectSingleController,
    uploadGroup: String,
    uploadListState: LazyListState,
    uploadImages: SnapshotStateList<Any?>,
    canEdit: Boolean,
    onSave: () -> Unit,
    content: LazyListScope,
) {
    // The agency row gets the values produced by toAgencyBill, toAgencyCar and toAgencyShop
    // instead of the MutableState itself. It has no direct handle on the shared bill state, so any
    // change it makes has to go through submit.
    content.item {
        Agency(
            state.value.toAgencyBill(),
            car.toAgencyCar(),
            shop.toAgencyShop(),
            isCompact,
            submit,
            modifier = Modifier.fillMaxWidth()
        )
    }
    // isCompact picks between the full row set and a single compact price row. The footer and
    // spacer below are added after either branch.
    if (!isCompact) {
        content.item {
            SettingCard {
                CardContent(
                    showSecondaryMaintain = showSecondaryMaintain,
                    isSelected = isSelected,
                    state = state,
                    showPrimaryMaintain = showPrimaryMaintain,
                    scope = scope,
                    shop = shop,
                    yearField = yearField,
                    attachPath = attachPath,
                    submit = submit,
                    car = car,
                    keyboardController = keyboardController,
                    selectController = selectController
                )
            }
        }
        // The maintenance row wins whenever both maintain flags are true, and then no staff row is
        // added even if staff flags are set. Otherwise the staff row appears if any staff flag
        // holds. The battery staff flag counts only when isXny() is true. For example, primary
        // true, secondary false and showStaffBattery true on a bill where isXny() is false adds
        // neither row.
        if (showPrimaryMaintain && showSecondaryMaintain) {
            content.item {
                MaintenanceItem(
                    scope = scope,
                    state = state,
                    uploadGroup = uploadGroup,
                    uploadListState = uploadListState,
                    submit = submit,
                    uploadImages = uploadImages
                )
            }
        } else if (state.value.showStaffMaintain2 || state.value.showStaffMaintain || state.value.showStaffMileagerecord || (state.value.showStaffBattery && state.value.isXny())) {
            // Unlike MaintenanceItem, the staff row gets neither the coroutine scope nor the
            // uploadImages list.
            content.item {
                StaffItem(
                    uploadGroup = uploadGroup,
                    uploadListState = uploadListState,
                    submit = submit,
                    state = state
                )
            }
        }
        // The price row is added in every wide build, whichever maintenance branch was taken
        // above.
        content.item {
            PriceItem(
                state = state,
                submit = submit,
                shop = shop
            )
        }
        // BatteryItem receives only the bill state, not submit, so it has no submit callback to
        // report through.
        content.item {
            BatteryItem(
                state = state
            )
        }
    } else {
        // In the compact layout this is the only row between the agency row and the footer.
        content.item {
            PriceItemCompact(
                state = state,
                submit = submit,
                shop = shop
            )
        }
    }
    // The footer depends on hasMaintenance alone. It is told to show its submit action exactly
    // when the layout is compact, and hasUploadFlow follows canEdit.
    if (hasMaintenance) {
        content.item {
            FooterItem(
                hasUploadFlow = canEdit,
                showSubmitAction = isCompact,
                shop = shop,
                scope = scope,
                state = state,
                onSave = onSave
            )
        }
    }
    // The trailing spacer lets the last row scroll clear of the bottom edge.
    content.item { Spacer(modifier = Modifier.height(24.dp)) }
}
