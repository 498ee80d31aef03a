/*
 * Downloads the plan's URL into a file named file in the task directory, resuming from its current
 * length with a Range request, and then decides what was downloaded. A small file whose first
 * non-blank line is #EXTM3U becomes an HLS task, and a small XML file with an MPD root becomes a
 * DASH task. Otherwise the listed watch and shorts URL prefixes switch to that type, and a plan
 * file name ending in .torrent switches to torrent. Each switch changes the plan type and restarts
 * the task or asks the user to choose; only a plain file reaches the result consumer.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadNotificationReceiver;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 通过url直接下载文件,并识别下载内容是否为m3u8、mpd、youtube或torrent
 */
public final class UrlDownloadTask extends BaseDownloadTask {

    private static final String TAG = UrlDownloadTask.class.getSimpleName();

    private File file;

    /**
     * Connection URL captured after a complete download; produceResult uses it, not the plan URL,
     * for parsing and as the new plan URL.
     */
    private volatile String resolvedUrl;

    private volatile long lastLength = 0L;

    public UrlDownloadTask(final DownloadService service, final long taskId) {
        super(service, taskId);
    }

    /**
     * 下载完成后,检查文件内容是否为m3u8或mpd格式,<br/>
     * 再检查url是否为youtube链接、文件是否为torrent,<br/>
     * 都不是时直接把文件作为结果
     */
    @Override
    protected void produceResult(final Consumer<DownloadResult> resultConsumer) throws IOException, DocumentException {
        boolean isM3u8 = false;
        boolean isMpd = false;
        // Only files under 2 MiB are inspected, so a larger download skips the playlist and MPD
        // checks and goes straight to the URL and torrent checks.
        if (file.length() < 2 * 1024 * 1024) {
            String content = FileUtils.readFileToString(file, "utf-8");
            Log.d(TAG, content);
            String[] lines = content.split("\n", Integer.MAX_VALUE);
            for (String line : lines) {
                String trim = line.trim();
                if (StringUtils.isEmpty(trim)) {
                    //跳过空行
                    continue;
                }
                // m3u8必须以此标签起头
                if (trim.toUpperCase().startsWith("#EXTM3U")) {
                    isM3u8 = true;
                }
                // The loop stops at the first non-blank line whether or not it matched, so #EXTM3U
                // further down does not count.
                break;
            }

            try {
                if (!isM3u8) {
                    // Any parse failure leaves isMpd false; only a root element named exactly MPD
                    // counts.
                    Document document = new SAXReader().read(new ByteArrayInputStream(content.getBytes("utf-8")));
                    Element rootElement = document.getRootElement();
                    if (rootElement.getName().equals("MPD")) {
                        isMpd = true;
                    }
                }
            } catch (Exception e) {
                //不是xml
            }
        }


        if (isM3u8) {
            Log.d(TAG, "下载的是m3u8");
            String url = resolvedUrl;
            String content = FileUtils.readFileToString(file, "utf-8");
            M3U8 m3u8 = M3U8.parse(url, content);
            Log.d(TAG, "转换下载m3u8完成");
            file.delete();
            if (m3u8.isMaster()) {
                Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                M3u8DownloadTask.saveCachedM3U8(getTaskDir(), null, m3u8);
                this.promptSelection(null);
            } else {
                // A live media playlist is not cached, unlike a fixed one; both restart the task
                // with true, while the other cases go through promptSelection.
                if (m3u8.isLive()) {
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8_Live);
                } else {
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                    M3u8DownloadTask.saveCachedM3U8(getTaskDir(), null, m3u8);
                }

                service.restartTask(getTaskId(), true);
            }
        } else if (isMpd) {
            String url = resolvedUrl;
            String content = FileUtils.readFileToString(file, "utf-8");
            Log.d(TAG, "下载MPD: " + content);

            Mpd mpd = Mpd.parse(url, content);
            file.delete();

            Plan.changeType(getTaskId(), url, mpd.isLive() ? Plan.Type_Mpd_Live : Plan.Type_Mpd);
            Mpd.writeMpd2File(getTaskDir(), mpd);
            this.promptSelection(null);
        } else {
            List<String> patterns = new LinkedList<>();
            patterns.add("https://www.youtube.com/watch");
            patterns.add("https://m.youtube.com/watch");
            patterns.add("https://music.youtube.com/watch");
            patterns.add("https://youtu.be/");
            patterns.add("https://www.youtube.com/shorts");
            patterns.add("https://m.youtube.com/shorts");
            if (StringUtils.startsWithAny(resolvedUrl, patterns.toArray(new String[patterns.size()]))) {
                String url = resolvedUrl;
                Plan.changeType(getTaskId(), url, Plan.Type_Yt);
                this.promptSelection(null);
            } else {
                String fileName = Plan.getPlan(getTaskId()).fileName;
                if (fileName.endsWith(".torrent")) {
                    // The torrent file is moved to the plan's file name in the task directory
                    // before the type changes.
                    this.file.renameTo(new File(getTaskDir() + fileName));
                    Plan.changeType(getTaskId(), resolvedUrl, Plan.Type_Torrent);
                    this.promptSelection("Select File");
                } else {
                    if (!file.exists()) {
                        throw new IOException("file not exists");
                    }
                    resultConsumer.accept(new DownloadResult(file));
                }
            }
        }
    }

    /**
     * 进入Resolution状态,通知用户进行选择
     */

    protected void promptSelection(final String msg) {
        Plan.updateStatus(getTaskId(), Plan.Status_Resolution);
        DownloadNotificationReceiver.showResolutionNotification(service, Plan.getPlan(getTaskId()));
        service.restartTask(getTaskId(), false);
    }

    @Override
    protected void prepare(Plan plan) {
        file = new File(getTaskDir() + "file");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        if (lastLength == 0L) {
            lastLength = file.length();
        } else {
            long now = file.length();
            long speed = now - lastLength;
            lastLength = now;
            if (speed > 0) {
                progressInfo.setSpeed(speed);
            }
        }
    }

    @Override
    protected void download(final Plan plan) throws IOException {
        InputStream in = null;
        FileOutputStream fos = null;

        try {
            final Map<String, String> header = plan.getHeader();
            // With 1000 bytes already on disk the request asks for bytes=1000-.
            if (file.exists() && file.length() > 0) {
                //断点续传
                header.put("Range", "bytes=" + file.length() + "-");
            }

            final URLConnection connection = HttpClientUtil.openConnection(plan.url, header);

            Map<String, String> map = new HashMap<>();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String key : headerFields.keySet()) {
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                // Names are lowercased and only the first value kept; the null key
                // HttpURLConnection uses for the status line is skipped by the empty check.
                map.put(key.toLowerCase(), headerFields.get(key).get(0));
            }

            // a server that ignores the range sends the whole file (200, not 206): it starts over
            boolean append = ((HttpURLConnection) connection).getResponseCode() == 206;
            long length = 0;
            String lengthStr = map.get("content-length");
            if (StringUtils.isNotEmpty(lengthStr)) {
                length = Long.parseLong(lengthStr);
                // A ranged reply's Content-Length covers only the rest, so 1000 bytes on disk plus
                // 4000 sent gives a total of 5000.
                if (append) {
                    length += file.length();
                }
            }

            connection.connect();

            in = connection.getInputStream();
            fos = new FileOutputStream(file, append);
            final byte[] buf = new byte[1024 * 1024];

            for (int len; ; ) {
                //暂停时中断下载
                if (!isRunning()) {
                    // Throwing instead of breaking means finishTask is not reached for a partial
                    // file, whose bytes stay for the next Range request.
                    throw new IOException("download pause");
                }
                len = in.read(buf);
                if (len > 0) {
                    fos.write(buf, 0, len);
                    long done = file.length();
                    if (length > 0) {
                        // With a 5000 byte total, 2500 bytes written gives 50.
                        int progress = (int) ((double) done / length * 100D);
                        getProgressInfo().setProgress(progress, progress + "%");
                    } else {
                        getProgressInfo().setProgress(0, TextUtil.formatSize(done));
                    }
                } else {
                    // A read returning no bytes is treated as the end of the body.
                    fos.flush();
                    Log.d(TAG, "下载文件成功");
                    break;
                }
            }

            resolvedUrl = connection.getURL().toString();
            finishTask();
        } finally {
            FileReset.close(in, fos);
        }
    }

    @Override
    protected void release() {

    }
}
