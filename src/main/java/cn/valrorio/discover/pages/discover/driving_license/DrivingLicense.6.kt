package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Success view: the rotated license photo, the editable and selectable rows, and the bottom action bar.
@Composable
private fun DrivingLicenseSuccessContent(
    imageUrl: String,
    rotateIndex: Int,
    info: DrivingLicenseInfoUi,
    location: DrivingLicenseLocationUi,
    isVinVerify: Boolean,
    action: String,
    onPlateNumberChange: (String) -> Unit,
    onEngineNumberChange: (String) -> Unit,
    onLocationClick: () -> Unit,
    onUseCharacterClick: () -> Unit,
    onVinClick: () -> Unit,
    onRegisterDateClick: () -> Unit,
    onMaintainClick: () -> Unit,
    onOnlyInputClick: () -> Unit,
    onConfirmClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // The clip matters even with a zero radius because graphicsLayer does not clip. At a
        // quarter turn, a 4:3 picture fitted to a 400×300 box becomes 300×400 and would spill 50
        // px above and below the box without it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .background(Color.Black)
                .clip(RoundedCornerShape(0.dp)),
            contentAlignment = Alignment.Center
        ) {
            // With a blank URL, only the black 4:3 area is shown.
            if (imageUrl.isNotBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            rotationZ = rotateIndex * 90f
                        ),
                    contentScale = ContentScale.Fit
                )
            }

        }


        // weight(1f) gives this column whatever height the image box and bottom bar leave over.
        // The rows scroll inside it while the bar stays below them.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // The capitalization setting only asks the soft keyboard for capitals. Pasted text or
            // hardware-keyboard input can still arrive in lower case.
            DrivingLicenseInputRow(
                label = "车牌号",
                value = info.plateNumber,
                placeholder = "输入车牌号",
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Text
                ),
                onValueChange = onPlateNumberChange
            )
            DrivingLicenseSelectRow(
                label = "车牌归属地",
                value = location.displayText,
                placeholder = "请选择",
                onClick = onLocationClick
            )
            DrivingLicenseSelectRow(
                label = "使用性质",
                value = info.useCharacter,
                placeholder = "请选择",
                onClick = onUseCharacterClick
            )
            // The VIN is not typed here. A tap goes to onVinClick, and isVinVerify only changes
            // how the row is shown.
            DrivingLicenseVinRow(
                vin = info.vin,
                isVinVerify = isVinVerify,
                onClick = onVinClick
            )
            DrivingLicenseInputRow(
                label = "发动机号",
                value = info.engineNumber,
                placeholder = "输入发动机号",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text
                ),
                onValueChange = onEngineNumberChange
            )
            DrivingLicenseSelectRow(
                label = "首次上牌",
                value = info.registerDate,
                placeholder = "请选择",
                onClick = onRegisterDateClick
            )

            Spacer(modifier = Modifier.height(100.dp))
        }
        DrivingLicenseBottomBar(
            action = action,
            onMaintainClick = onMaintainClick,
            onOnlyInputClick = onOnlyInputClick,
            onConfirmClick = onConfirmClick
        )
    }
}
