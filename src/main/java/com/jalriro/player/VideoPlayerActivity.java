package com.jalriro.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.jalriro.cast.CastButton;
import com.jalriro.player.component.SubtitleOffsetDialog;
import com.jalriro.player.component.SubtitleSearchActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import app.base.BaseActivity;
import app.player.ui.BrightnessGestureController;
import app.player.ui.ClipRangeView;
import app.player.ui.DrawableIds;
import app.player.ui.SeekGestureController;
import app.player.ui.ViewIds;
import app.player.ui.VolumeGestureController;
import app.res.Ids;
import app.res.Layouts;

/**
 * Plays a list of videos from a given index, each fetched with its own headers. Drags change
 * brightness (left half), volume (right half) and position (sideways) unless the screen is
 * locked; the bar above offers the subtitle search, the subtitle offset, the A-B loop and casting.
 */
public class VideoPlayerActivity extends BaseActivity {

    private List<VideoPlayListItem> items;

    private ExoPlayer player;

    private StyledPlayerView playerView;

    private ClipRangeView clipRangeView;

    private CastButton castButton;

    // the subtitle shown with the current item: the caller's, the search's or the shifted copy
    private Uri subtitleUri;

    /**
     * subtitleUri: an SRT to show with the first item, or null.
     */
    public static void start(Context context, List<VideoPlayListItem> items, int index, String subtitleUri) {
        Intent intent = createIntent(context, VideoPlayerActivity.class);
        intent.putExtra("items", new ArrayList<>(items));
        intent.putExtra("index", index);
        intent.putExtra("subtitleUri", subtitleUri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.frameVideoPlayer);
        items = (List<VideoPlayListItem>) getIntent().getSerializableExtra("items");
        String subtitle = getIntent().getStringExtra("subtitleUri");
        subtitleUri = subtitle == null ? null : Uri.parse(subtitle);

        player = new ExoPlayer.Builder(this).build();
        playerView = getView(Ids.videoPlayer, StyledPlayerView.class);
        playerView.setPlayer(player);

        ViewGroup root = findViewById(android.R.id.content);
        GestureController[] gestures = {
                new BrightnessGestureController(root, playerView, player),
                new VolumeGestureController(root, playerView, player),
                new SeekGestureController(root, playerView, player)};
        playerView.setOnTouchListener((v, event) -> {
            boolean moved = false;
            for (GestureController gesture : gestures) {
                gesture.onTouch(v, event);
                moved |= gesture.moved;
            }
            // a finger lifted after a drag is no tap: the controls stay as they are
            return moved;
        });
        getView(ViewIds.lock).setOnClickListener(this::toggleLock);

        clipRangeView = new ClipRangeView(this, player);
        clipRangeView.setVisibility(View.GONE);
        root.addView(clipRangeView);
        getView(ViewIds.clipButton).setOnClickListener(v -> clipRangeView.setVisibility(View.VISIBLE));

        getView(ViewIds.openSubtitleButton).setOnClickListener(v -> SubtitleSearchActivity.launchSearch(this,
                currentTitle(), result -> loadSubtitle(Uri.parse(result.uri))));
        getView(ViewIds.subtitleDelayButton).setOnClickListener(v ->
                new SubtitleOffsetDialog(this, subtitleUri).showOffsetDialog(this::loadSubtitle));

        castButton = getView(Ids.cast, CastButton.class);
        castButton.setMediaProvider(() -> items.get(player.getCurrentMediaItemIndex()).videoUri);

        play(getIntent().getIntExtra("index", 0), 0);
        player.play();
    }

    /**
     * Gives the player every item, the subtitle on the one at index, and starts there.
     */
    private void play(int index, long position) {
        List<MediaSource> sources = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            VideoPlayListItem item = items.get(i);
            Uri uri = item.videoUri.startsWith("/") ? Uri.fromFile(new File(item.videoUri)) : Uri.parse(item.videoUri);
            MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(uri);
            if (i == index && subtitleUri != null) {
                // the shifted copy has no extension: the type is named
                mediaItem.setSubtitleConfigurations(Collections.singletonList(
                        new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
            }
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
            if (item.headers != null) {
                http.setDefaultRequestProperties(item.headers);
            }
            sources.add(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http))
                    .createMediaSource(mediaItem.build()));
        }
        player.setMediaSources(sources, index, position);
        player.prepare();
    }

    private void loadSubtitle(Uri uri) {
        subtitleUri = uri;
        play(player.getCurrentMediaItemIndex(), player.getCurrentPosition());
    }

    /**
     * The file name of the current item, without its extension: the subtitle search's keyword.
     */
    private String currentTitle() {
        String name = Uri.parse(items.get(player.getCurrentMediaItemIndex()).videoUri).getLastPathSegment();
        return name == null ? "" : FilenameUtils.getBaseName(name);
    }

    /**
     * A locked screen ignores drags and taps on the video; the lock button itself still answers.
     */
    private void toggleLock(View lock) {
        lock.setSelected(!lock.isSelected());
        ((ImageView) lock).setImageResource(lock.isSelected() ? DrawableIds.lockIcon : DrawableIds.unlockIcon);
        playerView.setUseController(!lock.isSelected());
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clipRangeView.stopMonitoring();
        castButton.release();
        player.release();
    }
}
