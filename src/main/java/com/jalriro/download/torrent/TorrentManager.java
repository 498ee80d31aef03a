package com.jalriro.download.torrent;

import android.content.Context;

import app.download.task.DownloadTasks;
import download.DownloadSettings;

import java.io.File;

import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.swig.torrent_flags_t;

/**
 * The one libtorrent session of the download service, started on first use, with the speed
 * limits of the download settings. Torrents are named by their info-hash in hex.
 */
public final class TorrentManager {
    private static SessionManager session;

    private static synchronized SessionManager session() {
        if (session == null) {
            session = new SessionManager();
            session.start();
        }
        DownloadSettings settings = DownloadTasks.getListener().loadSettings();
        session.downloadRateLimit(settings.torrentDownloadKbLimit * 1024);
        session.uploadRateLimit(settings.torrentUploadKbLimit * 1024);
        return session;
    }

    private static TorrentHandle find(String hash) {
        if (hash == null) {
            return null;
        }
        TorrentHandle handle = session().find(Sha1Hash.parseHex(hash));
        return handle != null && handle.isValid() ? handle : null;
    }

    /** null when the torrent is not in the session */
    public static TorrentStatus getStatus(String hash) {
        TorrentHandle handle = find(hash);
        return handle == null ? null : handle.status();
    }

    /** Throws when the torrent is not in the session, so the caller adds it. */
    public static void resume(String hash) {
        TorrentHandle handle = find(hash);
        if (handle == null) {
            throw new IllegalStateException("torrent not in session: " + hash);
        }
        handle.resume();
    }

    public static void pause(String hash) {
        TorrentHandle handle = find(hash);
        if (handle != null) {
            handle.pause();
        }
    }

    public static TorrentInfo loadTorrentInfo(Context context, String path) {
        return new TorrentInfo(new File(path));
    }

    /** Starts downloading into saveDir with one priority per file; returns the info-hash. */
    public static String addTorrent(TorrentInfo info, File saveDir, Priority[] priorities) {
        session().download(info, saveDir, null, priorities, null, new torrent_flags_t());
        return info.infoHash().toHex();
    }
}
