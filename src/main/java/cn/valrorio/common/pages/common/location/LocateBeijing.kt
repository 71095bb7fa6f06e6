package cn.valrorio.common.pages.common.location

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.delay

// Stand-in for real positioning: always reports Beijing after one second.
private suspend fun locateBeijing(
    location: MutableState<CommonLocationItem?>,
    currentProvinceLabel: MutableState<String>
) {
    // Sets the location first and then the province label, and shows the toast only after both are
    // set.
    delay(1000)
    location.value = CommonLocationItem("北京", "北京")
    currentProvinceLabel.value = "北京"
    Uni.showSuccessToast("定位成功")
}
