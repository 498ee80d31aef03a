package com.jalriro.download.yt;

/**
 * The streams chosen for a YouTube task; an empty videoUrl saves the audio alone as mp3.
 */
public class YtResolutionInfo {
    public String audioUrl;
    public String videoUrl;
    public boolean boostAudio;
}
