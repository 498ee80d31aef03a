package com.jalriro.player.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of the player's list: a media url (http(s), file://, content:// or a local path) and
 * the request headers to fetch it with (may be null). Serializable, so the list travels in the
 * player's intent.
 */
public class VideoPlayListItem implements Serializable {

    public String videoUri;

    public Map<String, String> headers;
}
