/*
 * Downloads a plain HTTP resource into the task directory, resuming from what is already on disk,
 * then checks whether the result is really a playlist or manifest. start() launches two threads
 * that share the volatile flags, the temporary file and progressInfo: downloadToFile streams bytes
 * into the file, and monitorSpeed samples the file's length to report speed. At end of stream,
 * handleDownloadedFile either switches the plan to an M3U8, MPD or YouTube type and reloads or
 * restarts the task, or copies the file to its target and finishes. stop() only clears the flags
 * that both loops poll.
 */
package com.jalriro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import util.BookmarkFileIo;
import util.HttpProbe;
import util.SizeFormatter;

/**
 * 普通文件下载任务（实现断点续传）
 */
public final class HttpDownloadTask extends DownloadTask {

    private static final String TAG = HttpDownloadTask.class.getSimpleName();

    /**
     * Written by both worker threads: the download thread sets percentage or size text, the speed
     * thread sets speed.
     */
    private ProgressInfo progressInfo;

    /**
     * Its length on disk is the one source for the resume offset, the progress and the speed.
     */
    private File downloadFile;

    /**
     * Volatile so that a change made by stop() or by the download thread is seen by the speed
     * thread.
     */
    private volatile boolean monitoringSpeed;

    private volatile boolean downloading;


    public HttpDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        this.monitoringSpeed = false;
        this.downloading = false;
        this.progressInfo = new ProgressInfo();
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return this.progressInfo;
    }

    @Override
    public void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        this.downloading = true;
        this.monitoringSpeed = true;
        // taskDir is joined by plain concatenation, so it must end with a path separator for the
        // file to land inside it.
        downloadFile = new File(this.taskDir + "file");

        new Thread(() -> this.downloadToFile(plan)).start();

        Thread thread = new Thread(this::monitorSpeed);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void stop() {
        this.monitoringSpeed = false;
        this.downloading = false;
    }

    /**
     * Runs on its own thread and copies the body in 1 MiB reads. A cleared downloading flag raises
     * "download pause", so a pause is reported through onError just like network failures. Streams
     * are closed in every case.
     */
    private void downloadToFile(Plan plan) {
        URLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            Map<String, String> requestHeader = plan.getHeader();
            // For example, 1000 bytes on disk gives "Range: bytes=1000-". An empty or absent file
            // sends no Range and fetches from the start.
            if (downloadFile.exists() && downloadFile.length() > 0) {
                // 设置分段下载的头信息。 Range:做分段数据请求
                requestHeader.put("Range", "bytes=" + downloadFile.length() + "-");//设置获取实体数据的范围
            }

            connection = HttpProbe.openConnection(plan.url, requestHeader);
            // Keys are lower-cased and only the first value is kept, so lookups such as
            // "content-length" ignore the server's casing. The status line arrives under a null
            // key and is skipped.
            Map<String, String> responseHeaders = new HashMap<>();
            Map<String, List<String>> originResponseHeaders = connection.getHeaderFields();
            for (String key : originResponseHeaders.keySet()) {
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                responseHeaders.put(key.toLowerCase(), originResponseHeaders.get(key).get(0));
            }
            // A server that ignores the Range replies 200 with the whole file, which replaces the
            // bytes on disk instead of following them.
            boolean append = ((HttpURLConnection) connection).getResponseCode() == 206;
            String contentLen = responseHeaders.get("content-length");
            // Zero means the length is unknown, which switches the progress display from a
            // percentage to a byte count.
            long contentLength = 0L;
            if (StringUtils.isNotEmpty(contentLen)) {
                contentLength = Long.parseLong(contentLen);
                // On a 206 the header counts only the remaining bytes, so the bytes already on
                // disk are added: 1000 on disk plus a content-length of 4000 gives 5000.
                if (append) {
                    contentLength += this.downloadFile.length();
                }
            }
            connection.connect();

            // 读取响应数据
            inputStream = connection.getInputStream();
            // 定义输出流对象
            fos = new FileOutputStream(downloadFile, append);
            //写入到文件中
            int len = -1;
            //读取数据的缓冲区
            byte[] buffer = new byte[1024 * 1024];
            while (this.downloading) {
                len = inputStream.read(buffer);
                // read returns -1 at end of stream, which is taken as a complete download.
                // handleDownloadedFile then runs on this same thread.
                if (len <= 0) {
                    fos.flush();
                    Log.d(TAG, "下载文件成功");
                    // 解析下载的文件是否是m3u8 / mpd
                    handleDownloadedFile(connection.getURL().toString());
                    return;
                }
                fos.write(buffer, 0, len);

                // The file length is used rather than a running count, so resumed bytes are
                // counted too: 2500 of 5000 bytes gives progress 50 and text "50%".
                long finished = downloadFile.length();
                if (contentLength > 0) {
                    int progress = (int) (((double) finished / contentLength) * 100);
                    this.progressInfo.setProgress(progress, progress + "%");//更新进度
                } else {
                    this.progressInfo.setProgress(0, SizeFormatter.format(finished));
                }
            }
            throw new IOException("download pause");

        } catch (Exception e) {
            onError(e);
        } finally {
            // 关闭资源
            BookmarkFileIo.closeAll(inputStream, fos);
        }

    }

    /**
     * Reports the growth between samples taken 1.5 seconds apart, and notifies only when the file
     * grew. While lastSize is 0, each pass only records the length. For example, samples of
     * 3,000,000 and then 4,500,000 bytes give a speed value of 1,500,000.
     */
    private void monitorSpeed() {
        long lastSize = 0;
        while (this.monitoringSpeed) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                this.monitoringSpeed = false;
                break;
            }
            if (lastSize == 0) {
                lastSize = downloadFile.length();
                continue;
            }
            long nowSize = downloadFile.length();
            long delta = nowSize - lastSize;
            if (delta > 0) {
                this.progressInfo.setSpeed(delta);
                notifyProgress();
            }
            lastSize = nowSize;
        }
        Log.d(TAG, "速度监控线程死亡");
    }

    /**
     * Only files under 2 MiB (2,097,152 bytes) are read as UTF-8 text and classified. A file is
     * M3U8 if its first non-blank line starts with #EXTM3U in any case, and otherwise MPD if it
     * parses as XML with a root element named MPD. Anything else, except a YouTube watch URL, is
     * copied to the target folder.
     */
    private void  handleDownloadedFile(String dUrl) {
        try {
            // 小于2M时检查内容是否是m3u8 / mpd
            boolean isMaybeM3U8 = false;
            boolean isMaybeMPD = false;

            if (downloadFile.length() < 1024 * 1024 * 2L) {
                String txt = FileUtils.readFileToString(downloadFile, "utf-8");
                Log.d(TAG, txt);
                for (String line: txt.split("\n")) {
                    if (!StringUtils.isEmpty(line.trim())) {
                        if (line.trim().toUpperCase().startsWith("#EXTM3U")) {
                            isMaybeM3U8 = true;
                        }
                        // Only the first non-blank line is inspected; the loop stops there whether
                        // or not it matched.
                        break;
                    }
                }
                if (!isMaybeM3U8) {
                    try {
                        // The resolver turns every external entity into empty input, so the parser
                        // reads nothing beyond the downloaded text.
                        SAXReader reader = new SAXReader();
                        // 不解析外部实体
                        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        // Any parse failure leaves isMaybeMPD false, so non-XML text falls through
                        // to the plain-file path.
                        org.dom4j.Document doc = reader.read(new ByteArrayInputStream(txt.getBytes("utf-8")));
                        org.dom4j.Element element = doc.getRootElement();
                        isMaybeMPD = element.getName().equals("MPD");
                    } catch (Exception ignore) {
                    }
                }
            }

            // A master playlist is written out and the task reloaded. A media playlist is either
            // marked live with no file written, or written as VOD, and then restarted through the
            // dispatcher.
            if (isMaybeM3U8) {
                Log.d(TAG, "下载的是m3u8");
                String txt = FileUtils.readFileToString(downloadFile, "utf-8");
                M3U8 m3u8 = M3U8.parse(dUrl, txt);
                Log.d(TAG, "转换下载m3u8完成");
                downloadFile.delete();
                if (m3u8.isMaster()) {
                    Plan.changeType(getTaskId(), dUrl, Plan.Type_M3U8);
                    M3u8Task.writeM3U8File(taskDir, null, m3u8);
                    // 重载当前任务
                    reload();
                    return;
                }
                // 是否直播
                if (m3u8.isLive()) {
                    Plan.changeType(getTaskId(), dUrl, Plan.Type_M3U8_Live);
                } else {
                    Plan.changeType(getTaskId(), dUrl,  Plan.Type_M3U8);
                    M3u8Task.writeM3U8File(taskDir, null, m3u8);
                }
                // 重载当前任务
                TaskDispatcher.restartTask(getTaskId(), true);
                return;
            }

            if (isMaybeMPD) {
                String txt = FileUtils.readFileToString(downloadFile, "utf-8");
                Log.d(TAG, "下载MPD: " + txt);
                Mpd mpd = Mpd.parse(dUrl, txt);
                downloadFile.delete();
                if (mpd.isLive()) {
                    Plan.changeType(getTaskId(), dUrl, Plan.Type_Mpd_Live);
                } else {
                    Plan.changeType(getTaskId(), dUrl,  Plan.Type_Mpd);
                }
                Mpd.writeMpd2File(taskDir, mpd);
                // 重载当前任务
                reload();
                return;
            }

            if (dUrl.startsWith("https://www.youtube.com/watch") ||
                    dUrl.startsWith("https://m.youtube.com/watch") ||
                    dUrl.startsWith("https://youtu.be/")) {
                // 改为Youtube下载任务
                Plan.changeType(getTaskId(), dUrl,  Plan.Type_Yt);
                // 重载当前任务
                reload();
                return;
            }

            if (!downloadFile.exists()) {
                throw new IOException("file not exists");
            }

            //复制一份到目标文件夹
            Plan plan = Plan.getPlan(getTaskId());
            // The file is copied into the folder the plan names and recorded as the target, and
            // the temporary file is deleted only after that.
            DocumentFile targetDocumentFile = createDocumentFile(getService(), plan, downloadFile);
            // 保存目标文件信息
            Plan.updateTarget(getTaskId(), targetDocumentFile);
            //删除临时文件
            downloadFile.delete();

            onFinish();
        } catch (Exception e) {
            onError(e);
        }
        // Reached after every outcome, including errors, so both loops end.
        this.downloading = false;
        this.monitoringSpeed = false;
    }
}
