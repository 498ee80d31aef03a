package com.jalriro.download.torrent;

/**
 * A torrent task's extral data: the .torrent source, one libtorrent Priority name per file and
 * the info-hash once it is added to the session.
 */
public class TorrentMeta {
    public String torrentUri;
    public String[] priorities;
    public String hashDex;
}
