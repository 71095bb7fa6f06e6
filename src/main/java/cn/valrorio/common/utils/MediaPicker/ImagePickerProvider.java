/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package cn.valrorio.common.utils.MediaPicker;

import androidx.core.content.FileProvider;

public class ImagePickerProvider extends FileProvider {
}
