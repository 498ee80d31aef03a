/*
 * Holds layout resource ids for the player screens as public static int fields. The first eleven
 * are fixed integers; the last five come from app.R, so they follow the resource build.
 * ClipRangeView inflates clipRangeLayout.
 */
package app.player.ui;

import app.R;

public final class LayoutIds {

    public static int controlExtraLayout = 2131558685;

    public static int controlClipLayout = 2131558686;

    public static int controlCompressLayout = 2131558687;

    public static int controlExchangeLayout = 2131558688;

    public static int controlRemoveWatermarkLayout = 2131558689;

    public static int controlExportVideoLayout = 2131558690;

    public static int controlCropLayout = 2131558691;

    public static int clipRangeLayout = 2131558692;

    public static int contextMenuLayout = 2131558694;

    public static int drawingViewLayout = 2131558695;

    public static int subtitleDelayLayout = 2131558696;

    public static int subtitleOffsetDialog = R.layout.subtitle_delay_layout;

    public static int subtitleSearch = R.layout.subtitle_layout;

    public static int languageItem = R.layout.language_item_layout;

    public static int subtitleDownload = R.layout.subtitle_download_layout;

    public static int subtitleItem = R.layout.subtitle_item_layout;
}
