/*
 * Holds the view ids that the player UI looks up with findViewById, as public static int fields.
 * Most are fixed integers, and the last six come from the generated R class. The fields are not
 * final, so any code may reassign them before the lookups run.
 */
package app.player.ui;

import app.R;

public final class ViewIds {

    public static int contextMenu = 2131362747;

    public static int fillScreen = 2131362749;

    public static int fixedRotate = 2131362750;

    public static int rotateHalf = 2131362751;

    public static int screenshotButton = 2131362752;

    public static int lock = 2131362753;

    public static int wallpaper = 2131362754;

    public static int networkSpeedText = 2131362755;

    public static int progress = 2131362756;

    public static int exoProgress = 2131362757;

    public static int openSubtitleButton = 2131362758;

    public static int importSubtitleButton = 2131362759;

    public static int removeSubtitleButton = 2131362760;

    public static int clipSingleFrameButton = 2131362761;

    public static int subtitleDelayButton = 2131362762;

    public static int frameForwardButton = 2131362763;

    public static int frameBackButton = 2131362764;

    public static int clipButton = 2131362765;

    public static int compressButton = 2131362766;

    public static int exchangeButton = 2131362767;

    public static int removeWatermarkButton = 2131362768;

    public static int cancelClipButton = 2131361892;

    /**
     * Looked up by VolumeGestureController together with volumeIndicator, whose visibility its
     * constructor sets right away, so both must resolve in the root view it is given.
     */
    public static int volumeProgressBar = 2131361908;

    public static int volumeIndicator = 2131361913;

    /**
     * brightnessProgressBar and brightnessIndicator must both resolve in the root view given to
     * BrightnessGestureController, whose constructor calls setVisibility on the indicator
     * immediately.
     */
    public static int brightnessProgressBar = 2131361950;

    public static int brightnessIndicator = 2131361951;

    public static int exitExchangeButton = 2131361963;

    public static int cancelCompressButton = 2131362064;

    /**
     * setEndButton, closeButton, monitorButton, setStartButton and doneButton are looked up by
     * ClipRangeView inside its inflated clipRangeLayout.
     */
    public static int setEndButton = 2131362119;

    public static int exitRemoveWatermarkButton = 2131362139;

    public static int exportButton = 2131362164;

    /**
     * seekArrow, seekIndicator and seekText are used by SeekGestureController: the arrow is
     * rotated to 0 or 180 degrees, and the text shows the signed offset.
     */
    public static int seekArrow = 2131362216;

    public static int seekIndicator = 2131362217;

    public static int seekText = 2131362218;

    public static int closeButton = 2131362243;

    public static int moveSelectionButton = 2131362269;

    public static int cropButton = 2131362297;

    public static int swapButton = 2131362460;

    public static int clearSelectionButton = 2131362508;

    public static int exitCropButton = 2131362544;

    public static int exitLoopButton = 2131362621;

    public static int exitColorButton = 2131362622;

    public static int exitExtraButton = 2131362623;

    public static int monitorButton = 2131362638;

    public static int setStartButton = 2131362640;

    public static int doneButton = 2131362650;

    public static int exitExportButton = 2131362704;

    public static int listView = R.id.listView;

    public static int keywordInput = R.id.keywordInput;

    public static int offsetText = R.id.offsetText;

    public static int minusButton = R.id.minusButton;

    public static int plusButton = R.id.plusButton;

    public static int saveButton = R.id.saveButton;


}
