/*
 * Turns a downloaded DASH manifest and its local segment files into video.mp4 beside the manifest.
 * In hardware mode ffmpeg reads the manifest directly. In software mode, which is forced for
 * manifests above 40 KiB, a background thread concatenates each adaptation set's segments into one
 * file, and ffmpeg then muxes the joined video and audio. Both paths end in runFfmpeg, which saves
 * ffmpeg's log next to the manifest and reports a MergeResult through the callback. mergeMpd marks
 * the plan as merging and wraps that result in a DownloadResult; the class also parses duration
 * strings and copies String fields to and from XML attributes by reflection.
 */
package app.merge;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.ReturnCode;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.DownloadResult;
import com.jalriro.download.core.CommandRunner;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public class MpdMerger {
    /**
     * Runs asynchronously: CommandRunner runs the command and calls back with the session. The log
     * file is rewritten on each run, and a failure to save it is printed and ignored so the result
     * is still delivered. Success is judged by ReturnCode.isSuccess alone.
     */
    private static void runFfmpeg(Context context, MPDMergeData mpdMergeData, String command, File targetFile, Consumer<MergeResult> finishAction) {
        Log.d(MpdMerger.class.getSimpleName(), "执行ffmpeg命令:" + command);
        CommandRunner.execute(command, (session) -> {
            File logFile = new File(mpdMergeData.mpdFile.getParentFile().getAbsolutePath() + "/log");
            try {
                FileReset.delete(logFile);
                FileUtils.writeStringToFile(logFile, session.getLogsAsString(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                MergeResult result = new MergeResult();
                result.success = true;
                result.targetFile = targetFile;
                finishAction.accept(result);
            } else {
                MergeResult result = new MergeResult();
                result.success = false;
                result.error = new IOException("ffmpeg error code: " + session.getReturnCode().getValue());
                finishAction.accept(result);
            }
        });
    }

    /**
     * Example: "PT1H2M3.5S" becomes "1H2M3.5S". H gives h=1 and leaves "2M3.5S", M gives m=2 and
     * leaves "3.5S", and S gives 3 after the fraction is truncated, so the result is 3723 seconds.
     */
    public static int parseDuration(String duration) {
        int h = 0, m = 0, s = 0;
        duration = duration.replace("PT", "");
        if (duration.contains("H")) {
            // The -1 limit keeps a trailing empty piece, so "1H" still has data[1] ("") for the
            // later steps.
            String data[] = duration.split("H", -1);
            h = Integer.parseInt(data[0]);
            duration = data[1];
        }
        if (duration.contains("M")) {
            String data[] = duration.split("M", -1);
            m = Integer.parseInt(data[0]);
            duration = data[1];
        }
        if (duration.contains("S")) {
            String data[] = duration.split("S");
            s = (int) Double.parseDouble(data[0]);
        }
        return h * 3600 + m * 60 + s;
    }

    /**
     * Always asks for hardware mode with copied audio. A merge error's message is folded into the
     * IOException; without one, the caller is pointed to the saved log.
     */
    public static void mergeMpd(Context context, long taskId, MPDMergeData data, Consumer<DownloadResult> finishCallBack) {
        Plan.updateStatus(taskId, Plan.Status_Merging);
        MpdMerger.merge(context, data, "hardware", "copy", (result) -> {
            if (result.success) {
                finishCallBack.accept(new DownloadResult(result.targetFile));
            } else {
                IOException err = result.error != null ? new IOException("merge mpd failed for " + result.error.getMessage()) : new IOException("merge mpd failed see the logs");
                finishCallBack.accept(new DownloadResult(err));
            }
        });
    }

    public static void merge(Context context, MPDMergeData data, String mergeMode, String audioMode, Consumer<MergeResult> finishAction) {
        // Any earlier output is deleted so ffmpeg writes a fresh file.
        File targetFile = new File(data.mpdFile.getParent() + "/video.mp4");
        FileReset.delete(targetFile);

        // 40 * 1024 is 40960 bytes; larger manifests skip the direct ffmpeg path.
        if (data.mpdFile.length() > 40 * 1024L) {
            Log.d(MpdMerger.class.getSimpleName(), "mpd文件超过50K， 文件大小为: " + TextUtil.formatSize(data.mpdFile.length()));
            mergeMode = "software";
        }

        if ("hardware".equals(mergeMode)) {
            //有ffmpeg直接合并
            String cmd = "-allowed_extensions ALL" +
                    " -i \"" + data.mpdFile.getAbsolutePath() + "\"" +
                    " -c copy" +
                    " \"" + targetFile.getAbsolutePath() + "\"";
            // aac mode copies the video, re-encodes audio to AAC and applies the aac_adtstoasc
            // bitstream filter. Any other audioMode keeps plain stream copy.
            if (audioMode.equals("aac")) {
                cmd = cmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, data, cmd, targetFile, finishAction);
        } else if ("software".equals(mergeMode)) {
            //代码手动合并
            new Thread(() -> {
                Log.d(MpdMerger.class.getSimpleName(), "开始软合并");
                String mpdDir = data.mpdFile.getParent() + "/";
                File audioFile = null;
                File videoFile = null;
                try {
                    Mpd mpd = Mpd.parse("", FileUtils.readFileToString(data.mpdFile, "utf-8"));
                    for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
                        // Only the first representation of each adaptation set is joined.
                        SegmentList segmentList = adaptationSet.representationList.get(0).segmentList;
                        String fileName = segmentList.segmentURLList.get(0).media;
                        // The joined file keeps the extension of the first segment but gets a
                        // random name, so it does not take the name of a segment file in the same
                        // directory.
                        String ext = fileName.substring(fileName.lastIndexOf("."));
                        String localFileName = UUID.randomUUID().toString() + ext;
                        File saveFile = resolveInDir(mpdDir, localFileName);
                        if (saveFile == null) {
                            throw new IOException("invalid segment name: " + fileName);
                        }
                        FileReset.delete(saveFile);
                        // The initialization segment goes first, then the media segments in
                        // manifest order, each appended to the same file. Names that resolve
                        // outside the manifest directory, and files not on disk, are skipped.
                        if (segmentList.initialization != null) {
                            File segmentFile = resolveInDir(mpdDir, segmentList.initialization.sourceURL);
                            if (segmentFile != null && segmentFile.exists()) {
                                FileUtils.writeByteArrayToFile(saveFile, FileUtils.readFileToByteArray(segmentFile), true);
                            }
                        }
                        for (SegmentURL url : segmentList.segmentURLList) {
                            File segmentFile = resolveInDir(mpdDir, url.media);
                            if (segmentFile != null && segmentFile.exists()) {
                                FileUtils.writeByteArrayToFile(saveFile, FileUtils.readFileToByteArray(segmentFile), true);
                            }
                        }
                        // If several sets share a content type, the last one wins.
                        if ("video".equals(adaptationSet.contentType)) {
                            videoFile = saveFile;
                        }
                        if ("audio".equals(adaptationSet.contentType)) {
                            audioFile = saveFile;
                        }
                    }
                    Log.d(MpdMerger.class.getSimpleName(), "音频大小" + TextUtil.formatSize(audioFile.length()));
                    Log.d(MpdMerger.class.getSimpleName(), "视频大小" + TextUtil.formatSize(videoFile.length()));
                    Log.d(MpdMerger.class.getSimpleName(), "软合并成功，开始转换格式");
                    String cmd = "-i" + " \"" + videoFile + "\"" +
                            " -i \"" + audioFile.getAbsolutePath() + "\"" +
                            " -c copy" +
                            " \"" + targetFile.getAbsolutePath() + "\"";

                    if (audioMode.equals("aac")) {
                        cmd = cmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
                    }
                    // the joined copies are only ffmpeg's input: deleted once it ends, either way
                    File joinedVideo = videoFile, joinedAudio = audioFile;
                    runFfmpeg(context, data, cmd, targetFile, result -> {
                        FileReset.delete(joinedVideo);
                        FileReset.delete(joinedAudio);
                        finishAction.accept(result);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the joined files made before the failure, then reports the exception
                    // as a failed result.
                    FileReset.delete(videoFile);
                    FileReset.delete(audioFile);
                    MergeResult result = new MergeResult();
                    result.success = false;
                    result.error = e;
                    finishAction.accept(result);
                }

            }).start();
        }
    }

    /**
     * Both paths are made canonical first, so ".." and symbolic links are resolved before the
     * prefix check. For example, "../x.mp4" under /data/a resolves to /data/x.mp4 and yields null.
     * Path.startsWith compares whole name elements, so /data/ab does not count as inside /data/a.
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            return null;
        }
        return file;
    }

    /**
     * Covers only non-static String fields declared on the bean's own class, not inherited ones.
     * Each is set from the attribute of the same name, which dom4j returns as null when absent.
     * The first reflection error is printed and stops the remaining fields.
     */
    public static void loadAttributes(Object bean, Element element) {
        try {
            Field[] fields = bean.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    field.set(bean, element.attributeValue(field.getName()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same field selection as loadAttributes. Null fields are left out, so no attribute
     * is written for them.
     */
    public static void saveAttributes(Object bean, Element element) {
        try {
            Field[] fields = bean.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    Object data = field.get(bean);
                    if (data == null) continue;
                    element.addAttribute(field.getName(), (String) data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
