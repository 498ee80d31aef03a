package download;

/**
 * Settings of the installed edition, read fresh by each task.
 */
public class DownloadSettings {
    public boolean fullVersion;
    public int threadNumber;
    public boolean liveAutoEnd;
    public long liveTimeoutMillis;
    public int torrentDownloadKbLimit;
    public int torrentUploadKbLimit;
}
