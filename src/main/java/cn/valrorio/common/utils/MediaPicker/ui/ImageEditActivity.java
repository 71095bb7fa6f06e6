/*
 * Lets the user draw brush strokes, add styled text and paint mosaic over one image, then writes
 * the result to a JPEG in the cache and returns it as an ImageItem, or passes it to
 * ImageCropActivity and reloads the cropped image. onCreate reads the item from the intent, builds
 * the PhotoEditor, and inserts a MosaicDrawingView into the PhotoEditorView just below the
 * editor's drawing layer. setMode switches which layer takes touches and what the option bar
 * shows. Undo and redo share two deques of EditStep markers, each naming the layer (editor or
 * mosaic) that owns an action, and the applyingHistory flag stops editor callbacks fired during
 * replay from changing them. Text is typed in a full-screen dialog; after it is committed, handles
 * and touch wrappers are bound on the next frame, and a main-thread timer hides them again.
 */
package cn.valrorio.common.utils.MediaPicker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import cn.valrorio.common.R;
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem;
import cn.valrorio.common.utils.MediaPicker.view.EditorZoomFrameLayout;
import cn.valrorio.common.utils.MediaPicker.view.MosaicDrawingView;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;
import ja.burhanrashid52.photoeditor.shape.ShapeType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.WeakHashMap;

/**
 * 应用内图片编辑器。
 */
public class ImageEditActivity extends ImageBaseActivity implements View.OnClickListener {

    /**
     * Tool modes stored in currentMode. setMode uses them to switch brush drawing, mosaic drawing,
     * zoom and the option bar.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_BRUSH = 1;
    private static final int MODE_TEXT = 2;
    private static final int MODE_MOSAIC = 3;
    private static final int MODE_CROP = 4;

    /**
     * onActivityResult reacts only to this code, and only when the result is RESULT_OK and carries
     * data.
     */
    private static final int REQUEST_CODE_EDIT_CROP = 2101;

    /**
     * Marks the active tool label and the selected mosaic button, and is the starting brush and
     * text color.
     */
    private static final int EDIT_ACCENT_COLOR = 0xFFC40000;
    private static final int EDIT_BOTTOM_BAR_COLOR = 0xCC22292C;
    /**
     * One size in sp for the typed EditText and for the committed text, so the placed text matches
     * what was typed.
     */
    private static final float TEXT_INPUT_TEXT_SIZE_SP = 30f;
    private static final float DEFAULT_TEXT_SCALE = 1f;
    /**
     * Bounds for the counter-scale of the close and scale handles. MIN is also the smallest scale
     * a text can be dragged to. Example: text at scale 0.25 gives an inverse of 4, which is
     * clamped to 2.8.
     */
    private static final float MIN_TEXT_HANDLE_SCALE = 0.35f;
    private static final float MAX_TEXT_HANDLE_SCALE = 2.8f;
    /**
     * Time after the last touch on a text before its helper box and scale handle are hidden.
     */
    private static final long TEXT_HELPER_HIDE_DELAY_MS = 3000L;

    /**
     * Style a committed text was made with. It is kept per text view because in background mode
     * the TextView's own color is the contrasting black or white, not the chosen color, so
     * reopening the editor could not recover the choice from the view.
     */
    private static final class TextEditState {
        final boolean backgroundMode;
        final int color;

        TextEditState(boolean backgroundMode, int color) {
            this.backgroundMode = backgroundMode;
            this.color = color;
        }
    }

    /**
     * Wraps the editor. Zoom is enabled only in mosaic mode and reset before saving and after a
     * crop.
     */
    private EditorZoomFrameLayout editorZoomContainer;
    private PhotoEditorView photoEditorView;
    private MosaicDrawingView mosaicDrawingView;
    private LinearLayout optionBar;
    /**
     * Built once in initEditor around photoEditorView. Every brush, text and save call goes
     * through it.
     */
    private PhotoEditor photoEditor;
    /**
     * The image being edited. It is replaced by the saved file when cropping starts, and by the
     * crop result when that returns.
     */
    private ImageItem currentItem;

    private TextView btnOk;
    private TextView btnUndo;
    private TextView btnRedo;
    private View bottomMarginView;
    private TextView toolBrush;
    private TextView toolText;
    private TextView toolMosaic;
    private TextView toolCrop;

    /**
     * Swatches shared by the brush and text color strips. Their order is the left-to-right slot
     * order in BrushColorStripView.
     */
    private final int[] presetColors = new int[]{
            0xFFFFFFFF, 0xFF000000, 0xFFC40000, 0xFFFA5151, 0xFFFA9D3B,
            0xFFFFBB00, 0xFF91D300, 0xFF07C160, 0xFF10AEFF, 0xFF1485EE,
            0xFF6467F0, 0xFF7F7F7F
    };

    private int currentMode = MODE_NONE;
    private int currentBrushColor = EDIT_ACCENT_COLOR;
    private int currentTextColor = EDIT_ACCENT_COLOR;
    /**
     * Brush size. Picking a color resets it to 14.
     */
    private float currentBrushSize = 14f;
    private int currentBrushOpacity = 255;
    /**
     * Mosaic type, 1 or 2, matching the two buttons built in showMosaicOptions.
     */
    private int currentMosaicType = 1;
    /**
     * Set while saveAsFile runs so a second tap cannot start another save. Both the success and
     * failure callbacks clear it.
     */
    private boolean saving;
    /**
     * Most recent action on top. Each marker only says which layer to undo, so the count of
     * PHOTO_EDITOR markers has to track the editor's own undo stack. Any new action clears
     * redoSteps.
     */
    private final Deque<EditStep> undoSteps = new ArrayDeque<>();
    private final Deque<EditStep> redoSteps = new ArrayDeque<>();
    /**
     * Weak keys, so an entry is dropped once its text view is no longer referenced elsewhere.
     */
    private final WeakHashMap<View, TextEditState> textEditStates = new WeakHashMap<>();
    /**
     * Main-thread handler that runs hideTextHelperRunnable. scheduleTextHelperHide restarts it and
     * onDestroy removes it.
     */
    private final Handler textHelperHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideTextHelperRunnable = new Runnable() {
        @Override
        public void run() {
            hideTextHelperBox();
        }
    };
    /**
     * True only while undo or redo calls into the editor or the mosaic view. Add and remove
     * callbacks fired by that replay must not record steps or clear redo.
     */
    private boolean applyingHistory;
    /**
     * Last text mode used. It carries over as the default for the next new text.
     */
    private boolean currentTextBackgroundMode;

    /**
     * Names the layer that owns an undo entry, so undo and redo know which object to call.
     */
    private enum EditStep {
        PHOTO_EDITOR,
        MOSAIC
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        // An item is required; without one the screen ends at once with RESULT_CANCELED.
        currentItem = getIntent().getParcelableExtra("extra_edit_image_item");
        if (currentItem == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Order matters: setMode at the end uses the tool tabs from initTools and the editor from
        // initEditor, and loadImage needs photoEditorView.
        initTopBar();
        initEditor();
        initTools();
        initBottomSafeArea();
        loadImage(currentItem);
        setMode(MODE_NONE);
    }

    private void initTopBar() {
        applyTopBarWindowInsets(findViewById(R.id.top_bar), 52);
        findViewById(R.id.btn_back).setOnClickListener(this);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setText("完成");
        btnOk.setOnClickListener(this);
        btnUndo = findViewById(R.id.btn_undo);
        btnRedo = findViewById(R.id.btn_redo);
        btnUndo.setOnClickListener(this);
        btnRedo.setOnClickListener(this);
        // Both deques are empty here, so undo and redo start disabled.
        updateHistoryButtons();
    }

    private void initEditor() {
        editorZoomContainer = findViewById(R.id.editor_zoom_container);
        photoEditorView = findViewById(R.id.photo_editor_view);
        // Zoom stays off until mosaic mode, so pinches in other modes reach the editor's views.
        editorZoomContainer.setZoomEnabled(false);
        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .setClipSourceImage(true)
                .build();
        // The source ImageView fills its parent with FIT_CENTER, so the image is letterboxed
        // inside the view. getSourceImageDisplayRect relies on this to find the image area in the
        // saved bitmap.
        ImageView imageView = photoEditorView.getSource();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(imageParams);
        photoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {
            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                // Additions are recorded here and removals in onRemoveViewListener. Moves and
                // text edits are not, since the editor keeps no undo entry for them.
                recordEditStep(EditStep.PHOTO_EDITOR);
            }

            // A removal outside replay drops the newest PHOTO_EDITOR marker. removeFirstOccurrence
            // scans from the top of a push-based deque, which keeps the marker count in step with
            // the editor's undo stack. Redo is cleared because the removal is a new action.
            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
                if (!applyingHistory) {
                    undoSteps.removeFirstOccurrence(EditStep.PHOTO_EDITOR);
                    redoSteps.clear();
                    updateHistoryButtons();
                }
            }

            @Override
            public void onStartViewChangeListener(ViewType viewType) {
            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {
            }

            @Override
            public void onTouchSourceImage(MotionEvent event) {
            }
        });

        // The mosaic layer is created in code and reads pixels through the source ImageView. It
        // stays off until mosaic mode is entered.
        mosaicDrawingView = new MosaicDrawingView(this);
        mosaicDrawingView.setSourceImageView(photoEditorView.getSource());
        mosaicDrawingView.setMosaicType(currentMosaicType);
        mosaicDrawingView.setDrawingEnabled(false);
        // Each finished mosaic stroke becomes one MOSAIC step.
        mosaicDrawingView.setOnMosaicStrokeListener(new MosaicDrawingView.OnMosaicStrokeListener() {
            @Override
            public void onMosaicStrokeAdded() {
                recordEditStep(EditStep.MOSAIC);
            }
        });
        // The layer is placed under the drawing layer first. The order pass then also moves text
        // layers to the top.
        addMosaicLayerBelowBrush();
        enforceEditorLayerOrder();
    }

    private void initTools() {
        optionBar = findViewById(R.id.option_bar);
        toolBrush = findViewById(R.id.tool_brush);
        toolText = findViewById(R.id.tool_text);
        toolMosaic = findViewById(R.id.tool_mosaic);
        toolCrop = findViewById(R.id.tool_crop);
        toolBrush.setOnClickListener(this);
        toolText.setOnClickListener(this);
        toolMosaic.setOnClickListener(this);
        toolCrop.setOnClickListener(this);
    }

    /**
     * 底部占位条高度随导航栏inset/gesture inset变化。
     */
    private void initBottomSafeArea() {
        bottomMarginView = findViewById(R.id.edit_margin_bottom);
        updateNavigationBarColor();

        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            setBottomSafeArea(0);
            return;
        }

        // Uses the navigation bar's bottom inset, and falls back to the gesture inset when that is
        // 0. The insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            if (bottomInset <= 0) {
                bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
            }
            int edgeHeight = Math.max(bottomInset, 0);
            setBottomSafeArea(edgeHeight);
            return insets;
        });
        // Makes the listener run now instead of waiting for the next inset change.
        ViewCompat.requestApplyInsets(contentView);
    }

    private void updateNavigationBarColor() {
        applyPickerNavigationBarColor(EDIT_BOTTOM_BAR_COLOR);
    }

    /**
     * The spacer always becomes visible. It is only laid out again when its height actually
     * changes, which avoids a layout pass on every inset dispatch.
     */
    private void setBottomSafeArea(int edgeHeight) {
        if (bottomMarginView != null) {
            bottomMarginView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = bottomMarginView.getLayoutParams();
            if (params != null && params.height != edgeHeight) {
                params.height = edgeHeight;
                bottomMarginView.setLayoutParams(params);
            }
        }
    }

    private void loadImage(ImageItem item) {
        String path = item.getDisplayPath();
        if (path != null && (path.startsWith("content://") || path.startsWith("file://"))) {
            photoEditorView.getSource().setImageURI(Uri.parse(path));
        } else if (item.path != null) {
            photoEditorView.getSource().setImageURI(Uri.fromFile(new File(item.path)));
        }
    }

    /**
     * Brush and mosaic tabs toggle back to MODE_NONE when tapped again. Text always opens a
     * new-text dialog, and crop saves first with nextCrop true.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_ok) {
            saveEditedImage(false);
        } else if (id == R.id.btn_undo) {
            undoEditStep();
        } else if (id == R.id.btn_redo) {
            redoEditStep();
        } else if (id == R.id.tool_brush) {
            setMode(currentMode == MODE_BRUSH ? MODE_NONE : MODE_BRUSH);
        } else if (id == R.id.tool_text) {
            setMode(MODE_TEXT);
            showTextInputPanel();
        } else if (id == R.id.tool_mosaic) {
            setMode(currentMode == MODE_MOSAIC ? MODE_NONE : MODE_MOSAIC);
        } else if (id == R.id.tool_crop) {
            setMode(MODE_CROP);
            hideOptionBar();
            saveEditedImage(true);
        }
    }

    /**
     * The only place that changes currentMode. Each mode sets brush drawing, mosaic drawing, zoom
     * and the option bar together, so none of them is left from the previous mode.
     */
    private void setMode(int mode) {
        currentMode = mode;
        if (editorZoomContainer != null) {
            editorZoomContainer.setZoomEnabled(mode == MODE_MOSAIC);
        }
        // Mosaic strokes stop as soon as any other mode is chosen.
        if (mosaicDrawingView != null && mode != MODE_MOSAIC) {
            mosaicDrawingView.setDrawingEnabled(false);
        }
        updateToolTabColors(mode);

        if (mode == MODE_BRUSH) {
            photoEditor.setBrushDrawingMode(true);
            applyBrush(currentBrushColor, currentBrushSize, currentBrushOpacity);
            showBrushOptions();
        } else if (mode == MODE_MOSAIC) {
            photoEditor.setBrushDrawingMode(false);
            mosaicDrawingView.setMosaicType(currentMosaicType);
            mosaicDrawingView.setDrawingEnabled(true);
            showMosaicOptions();
        } else {
            photoEditor.setBrushDrawingMode(false);
            // NONE, TEXT and CROP show no option bar.
            if (mode == MODE_NONE || mode == MODE_TEXT || mode == MODE_CROP) {
                hideOptionBar();
            }
        }
    }

    private void updateToolTabColors(int mode) {
        toolBrush.setTextColor(mode == MODE_BRUSH ? EDIT_ACCENT_COLOR : 0xFFFFFFFF);
        toolText.setTextColor(mode == MODE_TEXT ? EDIT_ACCENT_COLOR : 0xFFFFFFFF);
        toolMosaic.setTextColor(mode == MODE_MOSAIC ? EDIT_ACCENT_COLOR : 0xFFFFFFFF);
        toolCrop.setTextColor(mode == MODE_CROP ? EDIT_ACCENT_COLOR : 0xFFFFFFFF);
    }

    /**
     * The shape builder carries color, size and opacity. Color and size are also set directly on
     * the editor with the same values.
     */
    private void applyBrush(int color, float size, int opacity) {
        photoEditor.setShape(new ShapeBuilder()
                .withShapeType(ShapeType.Brush.INSTANCE)
                .withShapeColor(color)
                .withShapeSize(size)
                .withShapeOpacity(opacity));
        photoEditor.setBrushColor(color);
        photoEditor.setBrushSize(size);
    }

    /**
     * Rebuilds the bar on each call, so it can be shown repeatedly without stacking strips.
     */
    private void showBrushOptions() {
        optionBar.setBackgroundColor(0xFF1F2226);
        optionBar.setVisibility(View.VISIBLE);
        optionBar.removeAllViews();
        optionBar.setGravity(Gravity.CENTER_VERTICAL);
        optionBar.setPadding(dp(18), 0, dp(18), 0);

        BrushColorStripView colorStrip = new BrushColorStripView(this);
        colorStrip.setColors(presetColors);
        colorStrip.setSelectedColor(currentBrushColor);
        colorStrip.setColorClickListener(new ColorClickListener() {
            @Override
            public void onColorClick(int color) {
                currentBrushColor = color;
                // Picking a color also resets the size to 14.
                currentBrushSize = 14f;
                applyBrush(currentBrushColor, currentBrushSize, currentBrushOpacity);
            }
        });
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        optionBar.addView(colorStrip, colorParams);
    }

    /**
     * Two icon buttons for mosaic types 1 and 2. A tap calls this method again so the button
     * colors show the new selection.
     */
    private void showMosaicOptions() {
        optionBar.setBackgroundColor(0xFF1F2226);
        optionBar.setVisibility(View.VISIBLE);
        optionBar.removeAllViews();
        optionBar.setGravity(Gravity.CENTER_VERTICAL);
        optionBar.setPadding(dp(18), 0, dp(18), 0);
        TextView mosaicButton = makeMosaicTypeButton("\ue632", 1);
        optionBar.addView(mosaicButton, new LinearLayout.LayoutParams(dp(46),
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView dotMosaicButton = makeMosaicTypeButton("\ue641", 2);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(46),
                ViewGroup.LayoutParams.MATCH_PARENT);
        dotParams.leftMargin = dp(8);
        optionBar.addView(dotMosaicButton, dotParams);
    }

    /**
     * The label is a glyph from the bundled iconfont. The button is red when its type is the
     * current one.
     */
    private TextView makeMosaicTypeButton(String text, int type) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTypeface(ResourcesCompat.getFont(this, R.font.iconfont));
        button.setTextSize(24);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setTextColor(type == currentMosaicType ? EDIT_ACCENT_COLOR : 0xFFFFFFFF);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMosaicType = type;
                mosaicDrawingView.setMosaicType(type);
                showMosaicOptions();
            }
        });
        return button;
    }

    /**
     * Used by every mode except brush and mosaic; the bar takes no space while hidden.
     */
    private void hideOptionBar() {
        optionBar.setBackgroundColor(0xFF1F2226);
        optionBar.removeAllViews();
        optionBar.setVisibility(View.GONE);
    }

    /**
     * Ignored during replay, so undo and redo cannot record their own effects. A real new action
     * invalidates everything that could be redone.
     */
    private void recordEditStep(EditStep step) {
        if (applyingHistory || step == null) {
            return;
        }
        undoSteps.push(step);
        redoSteps.clear();
        updateHistoryButtons();
    }

    /**
     * Pops the newest marker and undoes it on the layer it names, then moves it to redo. The
     * finally block resets applyingHistory even if the layer throws. Layer order is restored
     * afterwards because undo can re-add views on top of the mosaic or text.
     */
    private void undoEditStep() {
        if (undoSteps.isEmpty()) {
            return;
        }

        EditStep step = undoSteps.pop();
        applyingHistory = true;
        try {
            if (step == EditStep.PHOTO_EDITOR) {
                photoEditor.undo();
            } else if (step == EditStep.MOSAIC) {
                mosaicDrawingView.undo();
            }
        } finally {
            applyingHistory = false;
        }
        redoSteps.push(step);
        enforceEditorLayerOrder();
        updateHistoryButtons();
    }

    /**
     * Mirror of undoEditStep: the marker moves from redo back to undo, and the same layer replays
     * the action.
     */
    private void redoEditStep() {
        if (redoSteps.isEmpty()) {
            return;
        }

        EditStep step = redoSteps.pop();
        applyingHistory = true;
        try {
            if (step == EditStep.PHOTO_EDITOR) {
                photoEditor.redo();
            } else if (step == EditStep.MOSAIC) {
                mosaicDrawingView.redo();
            }
        } finally {
            applyingHistory = false;
        }
        undoSteps.push(step);
        enforceEditorLayerOrder();
        updateHistoryButtons();
    }

    private void updateHistoryButtons() {
        updateHistoryButton(btnUndo, !undoSteps.isEmpty());
        updateHistoryButton(btnRedo, !redoSteps.isEmpty());
    }

    /**
     * Disabled buttons are dimmed to 35% alpha as well as made unclickable.
     */
    private void updateHistoryButton(TextView button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.35f);
    }

    /**
     * New text: no view to edit, empty text, and the last mode and color used.
     */
    private void showTextInputPanel() {
        showTextInputPanel(null, "", currentTextBackgroundMode, currentTextColor);
    }

    /**
     * Shows a full-screen dialog with a blurred snapshot behind a top bar, the input and a
     * color/mode bar. Sizes start from the status and navigation bar resources; the inset listener
     * then replaces them with real insets, including the keyboard. Done either edits
     * editingTextRoot or adds a new text to the editor.
     */
    private void showTextInputPanel(View editingTextRoot, String initialText, boolean backgroundMode, int initialTextColor) {
        currentTextBackgroundMode = backgroundMode;
        currentTextColor = initialTextColor;

        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(this);
        // The snapshot is taken before the dialog appears, so it shows the editor itself.
        Bitmap blurBackgroundBitmap = addTextInputBlurBackground(root);
        int topBarHeight = dp(52);
        int initialStatusBarHeight = getStatusBarHeight();
        // Status bar plus the 52dp header. Example: 72px status bar at density 3 gives 72 + 156 =
        // 228px.
        int panelHeight = getTextPanelTopBarHeight(initialStatusBarHeight);
        int initialBottomInset = getNavigationBarHeight();

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, initialStatusBarHeight, 0, 0);
        panel.setBackgroundColor(0xFF1F2226);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View closeButton = makeTextTopBackButton();
        Button okButton = makeTextTopDoneButton();
        View titleView = new View(this);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(76), topBarHeight));
        header.addView(titleView, new LinearLayout.LayoutParams(0, topBarHeight, 1));
        header.addView(okButton);
        panel.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                topBarHeight));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                panelHeight);
        panelParams.gravity = Gravity.TOP;
        root.addView(panel, panelParams);

        EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMaxLines(5);
        // Screen width minus the 15dp margins on each side.
        input.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(30));
        applyTextInputMode(input);
        input.setHintTextColor(0x88FFFFFF);
        input.setTextSize(TEXT_INPUT_TEXT_SIZE_SP);
        input.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        input.setText(initialText == null ? "" : initialText);
        // Cursor at the end, ready to append when editing existing text.
        input.setSelection(input.length());
        applyTextLineHeight(input);
        input.setHint("");
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.gravity = Gravity.LEFT;
        // Starts 24dp under the header. The bottom margin leaves room for the tools bar until real
        // insets arrive.
        inputParams.setMargins(dp(15), panelHeight + dp(24), dp(15), dp(84) + initialBottomInset);
        root.addView(input, inputParams);

        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setPadding(dp(12), 0, dp(12), 0);
        tools.setBackgroundColor(Color.TRANSPARENT);
        TextView modeToggle = makeTextModeToggle();
        modeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between plain and background style, then restyles the input and the
                // toggle.
                currentTextBackgroundMode = !currentTextBackgroundMode;
                applyTextInputMode(input);
                updateTextModeToggle(modeToggle);
            }
        });
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(dp(32),
                dp(36));
        modeParams.gravity = Gravity.CENTER_VERTICAL;
        tools.addView(modeToggle, modeParams);
        BrushColorStripView textColorStrip = new BrushColorStripView(this);
        textColorStrip.setColors(presetColors);
        textColorStrip.setSelectedColor(currentTextColor);
        textColorStrip.setColorClickListener(new ColorClickListener() {
            @Override
            public void onColorClick(int color) {
                currentTextColor = color;
                applyTextInputMode(input);
                updateTextModeToggle(modeToggle);
            }
        });
        tools.addView(textColorStrip, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        FrameLayout.LayoutParams toolsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(64));
        toolsParams.gravity = Gravity.BOTTOM;
        toolsParams.bottomMargin = dp(8) + initialBottomInset;
        root.addView(tools, toolsParams);

        // The tools bar sits on the keyboard when the ime inset is positive, otherwise on the
        // navigation or gesture inset. The input ends 76dp above the tools margin. Example at
        // density 3 with a 900px keyboard: tools margin 24 + 900 = 924px, input bottom margin 924
        // + 228 = 1152px.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            if (statusBarHeight <= 0) {
                statusBarHeight = getStatusBarHeight();
            }
            int edgeStatusHeight = Math.max(statusBarHeight, 0);
            int edgePanelHeight = getTextPanelTopBarHeight(edgeStatusHeight);
            panel.setPadding(0, edgeStatusHeight, 0, 0);
            panelParams.height = edgePanelHeight;
            panel.setLayoutParams(panelParams);

            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            if (bottomInset <= 0) {
                bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
            }
            int edgeBottomInset = Math.max(bottomInset, 0);
            int imeInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int keyboardOffset = imeInset > 0 ? imeInset : edgeBottomInset;
            toolsParams.bottomMargin = dp(8) + keyboardOffset;
            tools.setLayoutParams(toolsParams);
            inputParams.setMargins(dp(15), edgePanelHeight + dp(24), dp(15), toolsParams.bottomMargin + dp(76));
            input.setLayoutParams(inputParams);
            return insets;
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text. If it is empty, the dialog just closes, and existing text is left
                // unchanged.
                String text = getTextInputDisplayText(input);
                if (text.length() > 0) {
                    // The committed text wraps at the input's current width, but never less than
                    // 80dp, so line breaks match what was typed.
                    int maxTextWidth = Math.max(dp(80), input.getWidth());
                    TextStyleBuilder styleBuilder = new TextStyleBuilder();
                    // In background mode the editor gets the contrasting text color; the rounded
                    // fill in the chosen color is added by applyCommittedTextAppearance.
                    int sourceTextColor = currentTextBackgroundMode
                            ? textColorForBackground(currentTextColor) : currentTextColor;
                    styleBuilder.withTextColor(sourceTextColor);
                    styleBuilder.withTextSize(TEXT_INPUT_TEXT_SIZE_SP);
                    styleBuilder.withTextStyle(Typeface.BOLD);
                    styleBuilder.withGravity(Gravity.LEFT);
                    if (editingTextRoot != null) {
                        // The editor restyles the existing view. Its state entry is replaced so
                        // the next reopening shows this mode and color.
                        photoEditor.editText(editingTextRoot, text, styleBuilder);
                        applyCommittedTextAppearance(editingTextRoot, currentTextBackgroundMode,
                                currentTextColor, maxTextWidth);
                        textEditStates.put(editingTextRoot, new TextEditState(
                                currentTextBackgroundMode, currentTextColor));
                        // Editing existing text adds no editor undo entry, so no step is recorded
                        // here. The new-text branch is recorded by onAddViewListener instead.
                    } else {
                        // The new view is only usable after layout, so handles and appearance are
                        // applied on the next frame by attachTextHandle.
                        photoEditor.addText(text, styleBuilder);
                        attachTextHandle(currentTextBackgroundMode, currentTextColor, maxTextWidth);
                    }
                    enforceEditorLayerOrder();
                }
                dialog.dismiss();
            }
        });

        // The window is set up now and again once shown, and focus and keyboard are requested only
        // after it is visible.
        dialog.setContentView(root);
        applyTextInputPanelWindow(dialog.getWindow());
        dialog.setOnShowListener(dialogInterface -> {
            applyTextInputPanelWindow(dialog.getWindow());
            input.requestFocus();
            showWindowSoftInput(input);
        });
        // The snapshot bitmap is used only by this dialog, so it is recycled when the dialog
        // closes.
        dialog.setOnDismissListener(dialogInterface -> {
            if (blurBackgroundBitmap != null && !blurBackgroundBitmap.isRecycled()) {
                blurBackgroundBitmap.recycle();
            }
        });
        dialog.show();
        // Triggers the inset listener so the initial guessed sizes are replaced.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * The dim overlay is added even without a snapshot. The returned bitmap may be null and is
     * kept only for recycling.
     */
    private Bitmap addTextInputBlurBackground(FrameLayout root) {
        Bitmap blurBackgroundBitmap = createTextInputBlurBackground();
        if (blurBackgroundBitmap != null) {
            ImageView backgroundView = new ImageView(this);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundView.setImageBitmap(blurBackgroundBitmap);
            root.addView(backgroundView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        View overlay = new View(this);
        overlay.setBackgroundColor(0x66000000);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return blurBackgroundBitmap;
    }

    /**
     * Draws the whole window into a quarter-size bitmap, then blurs it. Example: 1080x2400 becomes
     * 270x600. Returns null if the window has not been laid out yet.
     */
    private Bitmap createTextInputBlurBackground() {
        View sourceView = getWindow() != null ? getWindow().getDecorView() : null;
        if (sourceView == null || sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) {
            return null;
        }

        int scale = 4;
        int bitmapWidth = Math.max(1, sourceView.getWidth() / scale);
        int bitmapHeight = Math.max(1, sourceView.getHeight() / scale);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(bitmapWidth / (float) sourceView.getWidth(),
                bitmapHeight / (float) sourceView.getHeight());
        sourceView.draw(canvas);
        // Radius 10, three passes, on the reduced bitmap.
        return blurBitmap(bitmap, 10, 3);
    }

    /**
     * Blurs in place and returns the same bitmap. Passes below 1 count as one.
     */
    private Bitmap blurBitmap(Bitmap source, int radius, int passes) {
        if (source == null || radius <= 0) {
            return source;
        }

        for (int i = 0; i < Math.max(1, passes); i++) {
            boxBlurBitmap(source, radius);
        }
        return source;
    }

    /**
     * Separable box blur: a horizontal pass from pixels into blurred, then a vertical pass back
     * into pixels. Edge samples are clamped, so every average covers 2r+1 samples; with radius 10
     * that is 21 per channel.
     */
    private void boxBlurBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] blurred = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                int count = 0;
                for (int i = -radius; i <= radius; i++) {
                    int index = clamp(x + i, 0, width - 1);
                    int color = pixels[y * width + index];
                    alpha += Color.alpha(color);
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                    count++;
                }
                blurred[y * width + x] = Color.argb(alpha / count, red / count,
                        green / count, blue / count);
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                int count = 0;
                for (int i = -radius; i <= radius; i++) {
                    int index = clamp(y + i, 0, height - 1);
                    int color = blurred[index * width + x];
                    alpha += Color.alpha(color);
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                    count++;
                }
                pixels[y * width + x] = Color.argb(alpha / count, red / count,
                        green / count, blue / count);
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Transparent full-screen window that draws behind the status bar with light status icons. It
     * requests a visible keyboard and resizes for it, so the ime inset reaches the listener.
     */
    private void applyTextInputPanelWindow(Window window) {
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(visibility);
    }

    /**
     * Null-safe and trimmed, so whitespace-only input counts as empty.
     */
    private String getTextInputDisplayText(EditText input) {
        if (input == null || input.getText() == null) {
            return "";
        }
        return input.getText().toString().trim();
    }

    /**
     * Background mode: text in the contrasting color on a rounded fill of the chosen color. Plain
     * mode: text in the chosen color on no background, with wider side padding.
     */
    private void applyTextInputMode(EditText input) {
        if (input == null) {
            return;
        }
        if (currentTextBackgroundMode) {
            input.setTextColor(textColorForBackground(currentTextColor));
            input.setBackground(makeRoundDrawable(currentTextColor, dp(7)));
            input.setPadding(dp(12), dp(8), dp(12), dp(8));
        } else {
            input.setTextColor(currentTextColor);
            input.setBackgroundColor(Color.TRANSPARENT);
            input.setPadding(dp(24), 0, dp(24), 0);
        }
    }

    /**
     * One save at a time, guarded by saving. Zoom is reset, layers are ordered and helper boxes
     * and handles are hidden before capture. The editor keeps its views, so editing can go on
     * after a failure or a cancelled crop.
     */
    private void saveEditedImage(boolean nextCrop) {
        if (saving) {
            return;
        }
        saving = true;
        btnOk.setEnabled(false);
        if (editorZoomContainer != null) {
            editorZoomContainer.resetZoom();
        }
        enforceEditorLayerOrder();
        hideTextHelperBox();
        File outFile = createEditFile();
        // Opaque JPEG at quality 95. setClearViewsEnabled(false) leaves the added views in the
        // editor after saving.
        SaveSettings saveSettings = new SaveSettings.Builder()
                .setTransparencyEnabled(false)
                .setClearViewsEnabled(false)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setCompressQuality(95)
                .build();
        photoEditor.saveAsFile(outFile.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(String imagePath) {
                // Trims the file to the displayed image area. If that fails, the untrimmed file is
                // used.
                cropSavedImageToSourceBounds(imagePath);
                saving = false;
                btnOk.setEnabled(true);
                ImageItem item = buildImageItem(imagePath);
                currentItem = item;
                // For crop, the saved file becomes currentItem and the crop screen starts while
                // this one stays open.
                if (nextCrop) {
                    openCropActivity(item);
                    return;
                }
                Intent data = new Intent();
                data.putExtra("extra_edit_image_item", (Parcelable) item);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Exception exception) {
                saving = false;
                btnOk.setEnabled(true);
                showToast("图片保存失败");
            }
        });
    }

    /**
     * The saved bitmap covers the whole PhotoEditorView, including FIT_CENTER bars. The displayed
     * image rect is mapped to bitmap pixels by the bitmap-to-view ratio, and the file is rewritten
     * in place. Example: view 1080x1920, bitmap 1080x1920, image rect top 480 and bottom 1440
     * gives a 1080x960 crop. Returns false when nothing needs trimming or a step fails.
     */
    private boolean cropSavedImageToSourceBounds(String imagePath) {
        if (photoEditorView == null || photoEditorView.getWidth() <= 0 || photoEditorView.getHeight() <= 0) {
            return false;
        }

        RectF displayRect = getSourceImageDisplayRect();
        if (displayRect == null || displayRect.width() <= 1f || displayRect.height() <= 1f) {
            return false;
        }

        Bitmap savedBitmap = BitmapFactory.decodeFile(imagePath);
        if (savedBitmap == null || savedBitmap.isRecycled()) {
            return false;
        }

        float scaleX = savedBitmap.getWidth() / (float) photoEditorView.getWidth();
        float scaleY = savedBitmap.getHeight() / (float) photoEditorView.getHeight();
        // Clamping keeps the crop inside the bitmap and at least one pixel wide and high, since
        // right starts at left+1 and bottom at top+1.
        int left = clamp(Math.round(displayRect.left * scaleX), 0, savedBitmap.getWidth() - 1);
        int top = clamp(Math.round(displayRect.top * scaleY), 0, savedBitmap.getHeight() - 1);
        int right = clamp(Math.round(displayRect.right * scaleX), left + 1, savedBitmap.getWidth());
        int bottom = clamp(Math.round(displayRect.bottom * scaleY), top + 1, savedBitmap.getHeight());

        // The image already fills the bitmap, so the file is left as saved.
        if (left <= 0 && top <= 0 && right >= savedBitmap.getWidth() && bottom >= savedBitmap.getHeight()) {
            savedBitmap.recycle();
            return false;
        }

        Bitmap croppedBitmap = null;
        FileOutputStream outputStream = null;
        try {
            croppedBitmap = Bitmap.createBitmap(savedBitmap, left, top,
                    right - left, bottom - top);
            outputStream = new FileOutputStream(imagePath, false);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
            // Both bitmaps are recycled in every outcome, after the stream is closed.
            if (croppedBitmap != null && croppedBitmap != savedBitmap && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
            if (!savedBitmap.isRecycled()) {
                savedBitmap.recycle();
            }
        }
    }

    /**
     * Maps the drawable's intrinsic bounds through the image matrix (the FIT_CENTER scale and
     * offset), shifts them by the ImageView's position and padding into PhotoEditorView
     * coordinates, then limits them to the view's bounds. Returns null when no image is loaded.
     */
    private RectF getSourceImageDisplayRect() {
        ImageView sourceImageView = photoEditorView.getSource();
        Drawable drawable = sourceImageView.getDrawable();
        if (drawable == null) {
            return null;
        }

        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        sourceImageView.getImageMatrix().mapRect(imageRect);
        imageRect.offset(sourceImageView.getLeft() + sourceImageView.getPaddingLeft(),
                sourceImageView.getTop() + sourceImageView.getPaddingTop());
        imageRect.intersect(0, 0, photoEditorView.getWidth(), photoEditorView.getHeight());
        return imageRect;
    }

    /**
     * If min is greater than max, min is returned.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void openCropActivity(ImageItem item) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("extra_edit_image_item", (Parcelable) item);
        startActivityForResult(intent, REQUEST_CODE_EDIT_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop changes nothing. currentItem stays the saved file, and the edit layers
        // remain on screen.
        if (requestCode == REQUEST_CODE_EDIT_CROP && resultCode == RESULT_OK && data != null) {
            ImageItem croppedItem = data.getParcelableExtra("extra_edit_image_item");
            if (croppedItem != null) {
                currentItem = croppedItem;
                // The cropped image replaces all layers. Old history no longer matches it, so both
                // deques are emptied.
                photoEditor.clearAllViews();
                mosaicDrawingView.clearAll();
                undoSteps.clear();
                redoSteps.clear();
                updateHistoryButtons();
                // The mosaic layer is re-inserted under the drawing layer before the new image
                // loads.
                addMosaicLayerBelowBrush();
                enforceEditorLayerOrder();
                loadImage(currentItem);
                if (editorZoomContainer != null) {
                    editorZoomContainer.resetZoom();
                }
                setMode(MODE_NONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending hide from running after the activity is gone.
        textHelperHandler.removeCallbacks(hideTextHelperRunnable);
        super.onDestroy();
    }

    /**
     * The name is unique per millisecond in the cache's editTemp folder, which is created when
     * missing.
     */
    private File createEditFile() {
        File dir = new File(getCacheDir(), "ImagePicker/editTemp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "image_edit_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Describes the saved JPEG. The bounds-only decode reads the width and height without loading
     * pixels.
     */
    private ImageItem buildImageItem(String path) {
        File file = new File(path);
        ImageItem item = new ImageItem();
        item.name = file.getName();
        item.path = path;
        item.uri = Uri.fromFile(file).toString();
        item.size = file.length();
        item.mimeType = "image/jpeg";
        item.addTime = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        item.width = options.outWidth;
        item.height = options.outHeight;
        return item;
    }

    /**
     * The click listener is optional. The view fills the bar's height and wraps its text.
     */
    private TextView makeActionText(String text, View.OnClickListener listener) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(dp(52));
        textView.setPadding(dp(10), 0, dp(10), 0);
        if (listener != null) {
            textView.setOnClickListener(listener);
        }
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return textView;
    }

    private View makeDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(0x33FFFFFF);
        divider.setLayoutParams(new LinearLayout.LayoutParams(dp(1), dp(28)));
        return divider;
    }

    /**
     * One 28dp swatch per preset color. Each tap passes its color to listener, which must not be
     * null.
     */
    private HorizontalScrollView makeColorStrip(final ColorClickListener listener) {
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final int color : presetColors) {
            TextView swatch = new TextView(this);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorClick(color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
            params.leftMargin = dp(8);
            params.rightMargin = dp(2);
            row.addView(swatch, params);
        }
        scrollView.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    private TextView makePanelButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    private View makeTextTopBackButton() {
        TextView button = new TextView(this);
        button.setText("取消");
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * Uses the drawable selector as its background and clears the tint so the drawable's own
     * colors show. The fixed 30dp height and margins place it at the right of the header.
     */
    private Button makeTextTopDoneButton() {
        Button button = new Button(this);
        button.setText("完成");
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.selector_top_ok);
        ViewCompat.setBackgroundTintList(button, null);
        button.setMinHeight(dp(36));
        button.setMinimumHeight(dp(30));
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setIncludeFontPadding(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        params.leftMargin = dp(8);
        params.rightMargin = dp(15);
        button.setLayoutParams(params);
        return button;
    }

    private TextView makeTextModeToggle() {
        TextView textView = new TextView(this);
        textView.setText("T");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(25);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        // Styled right away so the toggle matches the current mode when the dialog opens.
        updateTextModeToggle(textView);
        return textView;
    }

    /**
     * Background mode shows a dashed rounded outline; plain mode shows just the letter.
     */
    private void updateTextModeToggle(TextView textView) {
        if (textView == null) {
            return;
        }
        if (currentTextBackgroundMode) {
            GradientDrawable background = makeRoundStrokeDrawable(Color.TRANSPARENT, Color.WHITE, dp(3));
            // Replaces the 1dp solid stroke from makeRoundStrokeDrawable with a 2dp dashed one
            // (5dp dashes, 4dp gaps).
            background.setStroke(dp(2), Color.WHITE, dp(5), dp(4));
            textView.setBackground(background);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(dp(5), 0, dp(5), 0);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(0, 0, 0, 0);
        }
    }

    private GradientDrawable makeRoundDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private GradientDrawable makeRoundStrokeDrawable(int color, int strokeColor, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Posted 180ms after the dialog shows, once the input has focus, as an implicit keyboard
     * request.
     */
    private void showWindowSoftInput(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 180);
    }

    /**
     * Rounded to the nearest pixel. Example: density 2.75 gives dp(52) = 143.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Reads the platform's status_bar_height dimen, or 0 when it is missing. Used only as the
     * first guess before real insets.
     */
    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Negative heights count as 0, then the 52dp header is added.
     */
    private int getTextPanelTopBarHeight(int statusBarHeight) {
        return Math.max(statusBarHeight, 0) + dp(52);
    }

    private int getNavigationBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Posted so the view just added by addText is attached and laid out. The pass binds every text
     * root not yet bound, and the new one gets the current mode and color.
     */
    private void attachTextHandle(boolean backgroundMode, int textColor, int maxWidth) {
        photoEditorView.post(new Runnable() {
            @Override
            public void run() {
                enforceEditorLayerOrder();
                bindTextHandleRecursive(photoEditorView, backgroundMode, textColor, maxWidth);
            }
        });
    }

    /**
     * 马赛克层位于图片之上、画笔层之下。
     */
    private void addMosaicLayerBelowBrush() {
        // Detaches the view first if it is already a child, so it can be re-added at the right
        // index. Adding at the drawing layer's index moves that layer and everything above it up
        // by one. Without a drawing layer, the mosaic goes on top.
        if (photoEditorView == null || mosaicDrawingView == null) {
            return;
        }
        if (mosaicDrawingView.getParent() == photoEditorView) {
            photoEditorView.removeView(mosaicDrawingView);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        int brushIndex = findBrushLayerIndex();
        if (brushIndex >= 0) {
            photoEditorView.addView(mosaicDrawingView, brushIndex, params);
        } else {
            photoEditorView.addView(mosaicDrawingView, params);
        }
    }

    /**
     * 保证最终层级：图片 < 马赛克 < 画笔数据层 < 文字层。
     */
    private void enforceEditorLayerOrder() {
        // Repairs two orders: the mosaic above the drawing layer, and text below other children.
        // Called after every change that can add or re-add editor views.
        if (photoEditorView == null) {
            return;
        }
        if (mosaicDrawingView != null && mosaicDrawingView.getParent() == photoEditorView) {
            int brushIndex = findBrushLayerIndex();
            int mosaicIndex = photoEditorView.indexOfChild(mosaicDrawingView);
            if (brushIndex >= 0 && mosaicIndex > brushIndex) {
                addMosaicLayerBelowBrush();
            }
        }
        bringTextLayersToFront(photoEditorView);
        photoEditorView.invalidate();
    }

    /**
     * Finds the editor's drawing layer by its simple class name and returns the first match, or
     * -1.
     */
    private int findBrushLayerIndex() {
        if (photoEditorView == null) {
            return -1;
        }
        for (int i = 0; i < photoEditorView.getChildCount(); i++) {
            View child = photoEditorView.getChildAt(i);
            if ("DrawingView".equals(child.getClass().getSimpleName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first: each child whose subtree holds the editor's text view is moved to the end of
     * its parent, so text draws above the image, mosaic and strokes.
     */
    private void bringTextLayersToFront(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                bringTextLayersToFront((ViewGroup) child);
            }
            if (child.findViewById(R.id.tvPhotoEditorText) != null) {
                child.bringToFront();
            }
        }
    }

    /**
     * Binds every group that holds both the text view and the scale handle, at any depth.
     */
    private void bindTextHandleRecursive(View view, boolean backgroundMode, int textColor, int maxWidth) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (child.findViewById(R.id.tvPhotoEditorText) != null
                        && child.findViewById(R.id.imgPhotoEditorScale) != null) {
                    bindTextHandle((ViewGroup) child, backgroundMode, textColor, maxWidth);
                }
                bindTextHandleRecursive(child, backgroundMode, textColor, maxWidth);
            }
        }
    }

    /**
     * The tag on the scale view marks a root as already bound, so repeated passes do not reset an
     * earlier text's style, scale or listeners. Pivots go to the center so scaling and rotation
     * stay centered.
     */
    private void bindTextHandle(final ViewGroup textRoot, boolean backgroundMode, int textColor, int maxWidth) {
        final View scaleView = textRoot.findViewById(R.id.imgPhotoEditorScale);
        final View textView = textRoot.findViewById(R.id.tvPhotoEditorText);
        if (scaleView == null || textView == null) {
            return;
        }
        if (Boolean.TRUE.equals(scaleView.getTag(R.id.imgPhotoEditorScale))) {
            return;
        }

        textEditStates.put(textRoot, new TextEditState(backgroundMode, textColor));
        applyCommittedTextAppearance(textRoot, backgroundMode, textColor, maxWidth);

        scaleView.setTag(R.id.imgPhotoEditorScale, Boolean.TRUE);
        textRoot.setPivotX(textRoot.getWidth() * 0.5f);
        textRoot.setPivotY(textRoot.getHeight() * 0.5f);
        textRoot.setScaleX(DEFAULT_TEXT_SCALE);
        textRoot.setScaleY(DEFAULT_TEXT_SCALE);
        updateTextHandleScale(textRoot);
        wrapRootTouchListener(textRoot);
        scaleView.setOnTouchListener(new TextScaleTouchListener(textRoot));
        scheduleTextHelperHide();
    }

    /**
     * Background mode fixes the width at maxWidth (at least 80dp) so the filled box spans the
     * typed width. Plain mode wraps its content. Both use bold 30sp, left gravity and the same
     * line height as the input.
     */
    private void applyCommittedTextAppearance(View textRoot, boolean backgroundMode, int textColor, int maxWidth) {
        View textView = textRoot == null ? null : textRoot.findViewById(R.id.tvPhotoEditorText);
        if (!(textView instanceof TextView)) {
            return;
        }
        TextView text = (TextView) textView;
        text.setGravity(Gravity.LEFT);
        text.setTextSize(TEXT_INPUT_TEXT_SIZE_SP);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setMaxWidth(Math.max(dp(80), maxWidth));
        applyTextLineHeight(text);
        if (backgroundMode) {
            ViewGroup.LayoutParams params = text.getLayoutParams();
            if (params != null) {
                params.width = Math.max(dp(80), maxWidth);
                text.setLayoutParams(params);
            }
            text.setTextColor(textColorForBackground(textColor));
            text.setBackground(makeRoundDrawable(textColor, dp(7)));
            text.setPadding(dp(12), dp(10), dp(12), dp(10));
        } else {
            ViewGroup.LayoutParams params = text.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                text.setLayoutParams(params);
            }
            text.setTextColor(textColor);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Reopens the dialog for this view. Without a saved state it falls back to plain mode in the
     * view's current text color.
     */
    private void openExistingTextEditor(View textRoot) {
        if (textRoot == null) {
            return;
        }
        View textView = textRoot.findViewById(R.id.tvPhotoEditorText);
        if (!(textView instanceof TextView)) {
            return;
        }
        TextEditState state = textEditStates.get(textRoot);
        boolean backgroundMode = state != null && state.backgroundMode;
        int textColor = state != null ? state.color : ((TextView) textView).getCurrentTextColor();
        String text = ((TextView) textView).getText().toString();
        showTextInputPanel(textRoot, text, backgroundMode, textColor);
    }

    /**
     * Restarts the timer, so the handles hide three seconds after the last touch.
     */
    private void scheduleTextHelperHide() {
        textHelperHandler.removeCallbacks(hideTextHelperRunnable);
        textHelperHandler.postDelayed(hideTextHelperRunnable, TEXT_HELPER_HIDE_DELAY_MS);
    }

    private void hideTextHelperBox() {
        photoEditor.clearHelperBox();
        hideScaleHandlesRecursive(photoEditorView);
    }

    /**
     * Hides every scale handle found in any descendant subtree.
     */
    private void hideScaleHandlesRecursive(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View scaleView = child.findViewById(R.id.imgPhotoEditorScale);
            if (scaleView != null) {
                scaleView.setVisibility(View.GONE);
            }
            hideScaleHandlesRecursive(child);
        }
    }

    /**
     * Shows the handle and sizes it for the root's current scale.
     */
    private void showScaleHandle(ViewGroup textRoot) {
        View scaleView = textRoot.findViewById(R.id.imgPhotoEditorScale);
        if (scaleView != null) {
            scaleView.setVisibility(View.VISIBLE);
        }
        updateTextHandleScale(textRoot);
    }

    /**
     * Counter-scales the close and scale handles so they stay about the same size on screen.
     * Example: root scale 2 gives 0.5, which is 1 on screen; root scale 0.25 gives 4, clamped to
     * 2.8. abs and the 0.1 floor keep the division finite.
     */
    private void updateTextHandleScale(ViewGroup textRoot) {
        if (textRoot == null) {
            return;
        }
        float inverseScale = 1f / Math.max(0.1f, Math.abs(textRoot.getScaleX()));
        if (inverseScale < MIN_TEXT_HANDLE_SCALE) {
            inverseScale = MIN_TEXT_HANDLE_SCALE;
        }
        if (inverseScale > MAX_TEXT_HANDLE_SCALE) {
            inverseScale = MAX_TEXT_HANDLE_SCALE;
        }
        applyTextHandleScale(textRoot.findViewById(R.id.imgPhotoEditorClose), inverseScale);
        applyTextHandleScale(textRoot.findViewById(R.id.imgPhotoEditorScale), inverseScale);
    }

    private void applyTextHandleScale(View view, float scale) {
        if (view == null) {
            return;
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Line height is the pixel text size plus 2sp, with font padding off. Example: 30sp at
     * scaledDensity 3 is 90 + 6 = 96px.
     */
    private void applyTextLineHeight(TextView textView) {
        textView.setIncludeFontPadding(false);
        int lineHeight = Math.round(textView.getTextSize() + sp(2));
        TextViewCompat.setLineHeight(textView, lineHeight);
    }

    private int sp(float value) {
        return (int) (value * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Only pure white gets black text; every other fill gets white.
     */
    private int textColorForBackground(int backgroundColor) {
        return backgroundColor == Color.WHITE ? Color.BLACK : Color.WHITE;
    }

    /**
     * Wraps the view's existing touch listener, which keeps the editor's dragging working. A root
     * already wrapped is left alone, so there is never more than one wrapper.
     */
    private void wrapRootTouchListener(final ViewGroup textRoot) {
        View.OnTouchListener current = getOnTouchListener(textRoot);
        if (current instanceof AutoHideTouchListener) {
            return;
        }
        textRoot.setOnTouchListener(new AutoHideTouchListener(textRoot, current));
    }

    /**
     * Reads the view's current touch listener from View's private fields by reflection. Any
     * failure returns null, and the wrapper then has no delegate.
     */
    private View.OnTouchListener getOnTouchListener(View view) {
        try {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            if (listenerInfo == null) {
                return null;
            }
            Field touchField = listenerInfo.getClass().getDeclaredField("mOnTouchListener");
            touchField.setAccessible(true);
            Object listener = touchField.get(listenerInfo);
            return listener instanceof View.OnTouchListener ? (View.OnTouchListener) listener : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private float distanceBetween(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private interface ColorClickListener {
        void onColorClick(int color);
    }

    /**
     * Around the editor's own listener: every event shows the handle and restarts the hide timer.
     * An up within touch slop of the down, in raw screen coordinates, counts as a tap and opens
     * the text editor. The delegate's result is returned, or false when there is none.
     */
    private class AutoHideTouchListener implements View.OnTouchListener {
        private final ViewGroup root;
        private final View.OnTouchListener delegate;
        private final int touchSlop;
        private float downX;
        private float downY;

        AutoHideTouchListener(ViewGroup root, View.OnTouchListener delegate) {
            this.root = root;
            this.delegate = delegate;
            this.touchSlop = ViewConfiguration.get(ImageEditActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
            }
            showScaleHandle(root);
            scheduleTextHelperHide();
            boolean handled = delegate != null && delegate.onTouch(view, event);
            updateTextHandleScale(root);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                scheduleTextHelperHide();
            }
            if (action == MotionEvent.ACTION_UP
                    && distanceBetween(event.getRawX(), event.getRawY(), downX, downY) < touchSlop) {
                openExistingTextEditor(root);
            }
            return handled;
        }
    }

    /**
     * Dragging the scale handle scales and rotates the text root around its on-screen center.
     * Scale is startScale times the ratio of the current to the starting distance from center,
     * clamped to 0.35..5. Rotation adds the change in angle. Example: distance from 100px to 150px
     * at start scale 1 gives 1.5, and an angle from 0° to 30° adds 30°.
     */
    private class TextScaleTouchListener implements View.OnTouchListener {
        private final ViewGroup target;
        private final int touchSlop;
        private final int[] location = new int[2];
        private float centerX;
        private float centerY;
        private float startTouchX;
        private float startTouchY;
        private float startDistance;
        private float startAngle;
        private float startRotation;
        private float startScale;
        private boolean transforming;

        TextScaleTouchListener(ViewGroup target) {
            this.target = target;
            this.touchSlop = ViewConfiguration.get(ImageEditActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                showScaleHandle(target);
                scheduleTextHelperHide();
                // The center is taken once on down from the root's screen position and half its
                // size. Later moves measure against that fixed point.
                target.getLocationOnScreen(location);
                centerX = location[0] + target.getWidth() * 0.5f;
                centerY = location[1] + target.getHeight() * 0.5f;
                startTouchX = event.getRawX();
                startTouchY = event.getRawY();
                transforming = false;
                startDistance = distance(startTouchX, startTouchY, centerX, centerY);
                startRotation = target.getRotation();
                startScale = target.getScaleX();
                startAngle = angle(startTouchX, startTouchY, centerX, centerY);
                // Keeps parents from taking over the gesture. It is released on up or cancel.
                if (target.getParent() != null) {
                    target.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                scheduleTextHelperHide();
                if (!transforming) {
                    float moved = distance(event.getRawX(), event.getRawY(), startTouchX, startTouchY);
                    // Movement inside touch slop is consumed without changing anything, so a tap
                    // on the handle does not jitter the text.
                    if (moved < touchSlop) {
                        return true;
                    }
                    transforming = true;
                }
                float currentDistance = distance(event.getRawX(), event.getRawY(), centerX, centerY);
                float currentAngle = angle(event.getRawX(), event.getRawY(), centerX, centerY);
                if (startDistance > 0) {
                    float scale = startScale * (currentDistance / startDistance);
                    if (scale < MIN_TEXT_HANDLE_SCALE) {
                        scale = MIN_TEXT_HANDLE_SCALE;
                    }
                    if (scale > 5f) {
                        scale = 5f;
                    }
                    target.setScaleX(scale);
                    target.setScaleY(scale);
                    updateTextHandleScale(target);
                }
                target.setRotation(startRotation + (currentAngle - startAngle));
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                transforming = false;
                if (target.getParent() != null) {
                    target.getParent().requestDisallowInterceptTouchEvent(false);
                }
                scheduleTextHelperHide();
                return true;
            }
            return false;
        }

        private float distance(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        private float angle(float x, float y, float pivotX, float pivotY) {
            return (float) Math.toDegrees(Math.atan2(y - pivotY, x - pivotX));
        }
    }

    /**
     * Color picker drawn on a canvas: swatches are spread across the width minus 8dp on each side,
     * each slot at least 22dp wide. The selected color gets a 13dp white disc behind its 10dp
     * swatch, and each swatch has a light outline.
     */
    private class BrushColorStripView extends View {
        private int[] colors = new int[0];
        private int selectedColor = 0xFFFFFFFF;
        private ColorClickListener listener;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BrushColorStripView(Context context) {
            super(context);
        }

        void setColors(int[] colors) {
            // A null array becomes empty, which draws nothing and ignores touches.
            this.colors = colors == null ? new int[0] : colors;
            invalidate();
        }

        void setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            invalidate();
        }

        void setColorClickListener(ColorClickListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (colors.length == 0) {
                return;
            }
            float left = dp(8);
            float right = getWidth() - dp(8);
            float centerY = getHeight() * 0.5f;
            float slotWidth = Math.max(dp(22), (right - left) / colors.length);
            float swatchRadius = dp(10);
            float selectedRadius = dp(13);
            for (int i = 0; i < colors.length; i++) {
                float centerX = left + slotWidth * (i + 0.5f);
                if (colors[i] == selectedColor) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(centerX, centerY, selectedRadius, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colors[i]);
                canvas.drawCircle(centerX, centerY, swatchRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xFFEFEFEF);
                canvas.drawCircle(centerX, centerY, swatchRadius, paint);
            }
        }

        /**
         * Maps the touch x to a slot and selects it on down, move and up, so one drag can report
         * several colors. Example at density 3 with width 1000: slot (976 - 24) / 12 ≈ 79.3, so x
         * = 500 gives index 6. Out-of-range indices are clamped to the ends.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (colors.length == 0) {
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                float left = dp(8);
                float right = getWidth() - dp(8);
                float slotWidth = Math.max(dp(22), (right - left) / colors.length);
                int index = (int) ((event.getX() - left) / Math.max(1f, slotWidth));
                if (index < 0) {
                    index = 0;
                }
                if (index >= colors.length) {
                    index = colors.length - 1;
                }
                selectedColor = colors[index];
                invalidate();
                if (listener != null) {
                    listener.onColorClick(selectedColor);
                }
            }
            return true;
        }

        /**
         * Returns 0 when the color is not in the array.
         */
        private int findColorIndex(int targetColor) {
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == targetColor) {
                    return i;
                }
            }
            return 0;
        }
    }
}
