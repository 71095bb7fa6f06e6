/*
 * A check box that plays the click sound even when no click listener is set.
 */
package cn.valrorio.common.utils.MediaPicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * 自定义多选框
 */

public class SuperCheckBox extends AppCompatCheckBox {

    public SuperCheckBox(Context context) {
        super(context);
    }

    public SuperCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * View.performClick plays the sound only when it calls a listener and returns true, so here it
     * is played for the false case.
     */
    @Override
    public boolean performClick() {
        boolean click = super.performClick();
        if (!click) playSoundEffect(SoundEffectConstants.CLICK);
        return click;
    }
}
