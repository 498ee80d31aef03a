/*
 * Turns a downloaded m3u8 playlist and its local segment files into one video file. merge marks
 * the task as merging and takes the hardware path, which hands the playlist straight to ffmpeg.
 * The software path first concatenates segment bytes into video.ts and audio.ts on a new thread,
 * then has ffmpeg mux them. The without-transcoding path stops after that concatenation. Every
 * ffmpeg run goes through runFfmpeg, which saves the session log next to the playlist and turns
 * the return code into a MergeResult.
 */
package app.download.m3u8;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.ReturnCode;
import com.jalriro.common.util.FileReset;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.CommandRunner;
import com.jalriro.download.core.DownloadResult;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public final class M3u8Merger {
    private static final String TAG = "M3u8Merger";

    /**
     * Runs the command through CommandRunner and calls back from its completion handler. The log
     * goes to a file named log in the playlist's directory, replacing any earlier one, and write
     * errors are only printed. Success yields targetFile; any other return code yields an
     * IOException naming the code.
     */
    private static void runFfmpeg(Context context,
                                  M3U8MergeData mergeData,
                                  String ffmpegCmd,
                                  File targetFile,
                                  Consumer<MergeResult> callback) {

        Log.d(TAG,  "执行ffmpeg命令:" + ffmpegCmd);

        CommandRunner.runAsync(ffmpegCmd, session -> {
            File logFile = new File(mergeData.m3u8File.getParentFile().getAbsolutePath() + "/log");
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
                callback.accept(result);
            } else {
                MergeResult result = new MergeResult();
                result.success = false;
                result.error = new IOException("ffmpeg error code: " +session.getReturnCode().getValue());
                callback.accept(result);
            }
        });
    }

    /**
     * 构建m3u8文件
     */
    public static String buildPlaylist(List<ExtInf> list){
        // The target duration has to cover the longest segment, so the largest duration is found
        // first; an empty list leaves it at 0.
        double maxDuration = 0;
        for (ExtInf extInf : list) {
            if (extInf.duration > maxDuration) {
                maxDuration = extInf.duration;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U");
        sb.append("\n#EXT-X-VERSION:5");
        sb.append("\n#EXT-X-PLAYLIST-TYPE:VOD");
        // Adding 1 before truncating rounds fractional values up: a longest segment of 9.8 gives
        // 10, an exact 10.0 gives 11, and an empty list gives 1.
        sb.append("\n#EXT-X-TARGETDURATION:" + (int)(maxDuration + 1));
        for (ExtInf extInf : list) {
            sb.append("\n#EXTINF:");
            // Each duration is printed as Java formats the double, such as 4.0, followed by the
            // segment URL on the next line, written as given without resolving or escaping.
            sb.append(extInf.duration + ",\n");
            sb.append(extInf.url);
        }
        sb.append("\n#EXT-X-ENDLIST");
        Log.d("a", "生成m3u8:" + sb.toString());
        return sb.toString();
    }

    /**
     * 执行合并
     */
    public static void merge(Context context, long taskId, M3U8MergeData mergeData, Consumer<DownloadResult> callback) {
        // 先修改至合并中
        Plan.updateStatus(taskId, Plan.Status_Merging);
        // merge always uses hardware mode with stream copy, so the aac rewrite and the software
        // paths are reached only by calling mergeWithMode directly.
        String mergeMode = "hardware";
        String audioCodec = "copy";
        // The MergeResult becomes a DownloadResult: the target file on success, otherwise an
        // IOException that carries the underlying error's message when there is one.
        mergeWithMode(context, mergeData, mergeMode, audioCodec, result -> {
            if (result.success) {
                callback.accept(new DownloadResult(result.targetFile));
            } else {
                IOException e = result.error != null ? new IOException("merge m3u8 failed for " + result.error.getMessage())
                        : new IOException("merge m3u8 failed see the logs");
                callback.accept(new DownloadResult(e));
            }
        });
    }

    /**
     * 转换模式合并
     */
    public static void mergeWithMode(Context context,
                                     M3U8MergeData mergeData,
                                     String mode,
                                     String audioCodec,
                                     Consumer<MergeResult> callback) {

        // The output path is always video.mp4 in the playlist's directory, and any old file there
        // is deleted first, even in without-transcoding mode, which reports video.ts instead.
        File targetFile = new File(mergeData.m3u8File.getParent() +"/video.mp4");
        FileReset.delete(targetFile);

        // Only the exact strings hardware, software and without-transcoding start work; any other
        // mode value does nothing and the callback is not invoked.
        if ("hardware".equals(mode)) {
            String inputCmd = "-i \"" + mergeData.m3u8File.getAbsolutePath() + "\" ";
            String ffmpegCmd;
            if (mergeData.subtitleFileList != null && !mergeData.subtitleFileList.isEmpty()) {
                for (File file : mergeData.subtitleFileList) {
                    inputCmd += "-i \"" + file.getAbsolutePath() + "\" ";
                }

                // The trailing ? makes the audio mapping optional, so a playlist without audio
                // still maps. Each subtitle input is mapped whole, starting at input index 1
                // because index 0 is the playlist.
                ffmpegCmd = inputCmd + "-map 0:v -map 0:a? ";
                int index = 1;
                for (File file : mergeData.subtitleFileList) {
                    ffmpegCmd += "-map " + index + " ";
                    index++;
                }
                // Video and audio are copied without re-encoding, while subtitles are converted to
                // mov_text, the subtitle format an mp4 container accepts.
                ffmpegCmd += "-c copy ";
                ffmpegCmd += "-c:s mov_text ";

                // Metadata indexes count subtitle output streams and so restart at 0. With en.m3u8
                // and fr.m3u8 the command ends with -metadata:s:s:0 language="en" -metadata:s:s:1
                // language="fr" and the quoted output path.
                index = 0;
                for (File file : mergeData.subtitleFileList) {
                    ffmpegCmd += "-metadata:s:s:" + index + " language=\"" + file.getName().replace(".m3u8", "") + "\" ";
                    index++;
                }

                ffmpegCmd += "\"" + targetFile.getAbsolutePath() + "\"";
            } else {
                ffmpegCmd = inputCmd + "-c copy \"" + targetFile.getAbsolutePath() + "\"";
            }

            // Replacing the literal -c copy re-encodes audio to AAC with the aac_adtstoasc filter
            // while video is still copied. The -c:s mov_text option does not contain that text and
            // stays as it is.
            if (audioCodec.equals("aac")){
                ffmpegCmd = ffmpegCmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData, ffmpegCmd, targetFile, callback);
        } else if ("software".equals(mode)) {
            // Concatenation reads and appends whole files, so it runs on its own thread. The
            // callback then comes from that thread or from ffmpeg's completion.
            new Thread(() -> {
                Log.d(TAG, "开始进行软合并m3u8");
                File joinedVideo = null;
                File joinedAudio = null;
                try {
                    String m3u8Content = FileUtils.readFileToString(mergeData.m3u8File, "utf-8");
                    String parentDir = mergeData.m3u8File.getParent() + "/";
                    M3U8 m3u8 = M3U8.parse("", m3u8Content);
                    // 1. 如果不是主播放文件，直接合并
                    if (!m3u8.isMaster()) {
                        // 创建文件
                        File videoFile = new File(parentDir + "video.ts");
                        FileReset.delete(videoFile);
                        for (ExtInf inf : m3u8.EXT_INF_LIST) {
                            // Segment URLs are appended to the playlist's directory as relative
                            // file names, and segments whose file is missing are skipped, leaving
                            // gaps in the joined stream.
                            File file = new File(parentDir + inf.url);
                            if (file.exists()) {
                                // Appending in playlist order rebuilds the stream; this works for
                                // MPEG-TS segments because they can be joined byte for byte.
                                FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                            }
                        }
                        joinedVideo = videoFile;
                    } else {
                        // 2.否则获取视频文件和音频文件

                        // 截取一个视频文件
                        File streamm3u8 = new File(parentDir + m3u8.EXT_X_STREAM_INF_LIST.get(0).url);
                        // For a master playlist, only the first variant stream listed is joined
                        // and the other variants are ignored.
                        M3U8 videom3u8 = M3U8.parse("", FileUtils.readFileToString(streamm3u8, "utf-8"));
                        // 创建文件
                        File videoFile = new File(parentDir + "video.ts");
                        FileReset.delete(videoFile);
                        for (ExtInf inf : videom3u8.EXT_INF_LIST) {
                            File file = new File(parentDir + inf.url);
                            if (file.exists()) {
                                FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                            }
                        }
                        joinedVideo = videoFile;

                        // 处理音频文件
                        if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) {
                            // Only the first alternative rendition becomes the audio track, and
                            // only if the master declares one. Otherwise joinedAudio stays null
                            // and the output keeps whatever audio video.ts contains.
                            ExtXMedia media = m3u8.EXT_X_MEDIA_LIST.get(0);
                            File mediam3u8 = new File(parentDir + media.URI);
                            M3U8 audiom3u8 = M3U8.parse("", FileUtils.readFileToString(mediam3u8, "utf-8"));
                            File audioFile = new File(parentDir + "audio.ts");
                            FileReset.delete(audioFile);
                            for (ExtInf inf : audiom3u8.EXT_INF_LIST) {
                                File file = new File(parentDir + inf.url);
                                if (file.exists()) {
                                    FileUtils.writeByteArrayToFile(audioFile, FileUtils.readFileToByteArray(file), true);
                                }
                            }
                            joinedAudio = audioFile;
                        }
                    }

                    // 合并成功，进行分轨合并
                    Log.d(TAG, "软合并成功，开始转换格式");
                    // When audio exists it becomes a second input, and ffmpeg's default stream
                    // selection then takes video and audio from the two inputs for the mp4.
                    String ffmpegCmd = "-i " + "\"" + joinedVideo + "\"";
                    if (joinedAudio != null) {
                        ffmpegCmd += " -i " + "\"" + joinedAudio.getAbsolutePath() + "\"";
                    }
                    ffmpegCmd += " -c copy " + "\"" + targetFile.getAbsolutePath() + "\"";
                    if (audioCodec.equals("aac")){
                        ffmpegCmd = ffmpegCmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
                    }
                    runFfmpeg(context, mergeData, ffmpegCmd, targetFile, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                    FileReset.delete(joinedVideo);
                    FileReset.delete(joinedAudio);
                    MergeResult result = new MergeResult();
                    result.success = false;
                    result.error = e;
                    callback.accept(result);
                }
            }).start();
        } else if ("without-transcoding".equals(mode)) {
            // This mode does the same concatenation but skips ffmpeg and reports video.ts itself
            // as the result, leaving out the audio renditions of a master playlist.
            new Thread(() -> {
                Log.d(TAG, "开始进行软合并不转码m3u8");
                File joinedVideo = null;
                try {
                    String m3u8Content = FileUtils.readFileToString(mergeData.m3u8File, "utf-8");
                    String parentDir = mergeData.m3u8File.getParent() + "/";
                    M3U8 m3u8 = M3U8.parse("", m3u8Content);
                    File videoFile;
                    // 1. 如果不是主播放文件，直接合并
                    if (!m3u8.isMaster()) {
                        // 创建文件
                        videoFile = new File(parentDir + "video.ts");
                        FileReset.delete(videoFile);
                        for (ExtInf inf : m3u8.EXT_INF_LIST) {
                            File file = new File(parentDir + inf.url);
                            if (file.exists()) {
                                FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                            }
                        }
                    } else {
                        // 2.否则获取视频文件

                        // 截取一个视频文件
                        File streamm3u8 = new File(parentDir + m3u8.EXT_X_STREAM_INF_LIST.get(0).url);
                        M3U8 videom3u8 = M3U8.parse("", FileUtils.readFileToString(streamm3u8, "utf-8"));
                        // 创建文件
                        videoFile = new File(parentDir + "video.ts");
                        FileReset.delete(videoFile);
                        for (ExtInf inf : videom3u8.EXT_INF_LIST) {
                            File file = new File(parentDir + inf.url);
                            if (file.exists()) {
                                FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                            }
                        }
                    }
                    joinedVideo = videoFile;

                    // 合并成功
                    MergeResult result = new MergeResult();
                    result.success = true;
                    result.targetFile = joinedVideo;
                    callback.accept(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    FileReset.delete(joinedVideo);
                    MergeResult result = new MergeResult();
                    result.success = false;
                    result.error = e;
                    callback.accept(result);
                }
            }).start();
        }
    }

    /**
     * 解析m3u8某一行的属性
     * @param line #EXT-X-KEY:METHOD=AES-128,URI="encrypt.key"
     */
    public static Map<String, String> parseAttributes(String line) {
        // Everything after the first colon is the attribute list. For the documented line, that
        // list is split on commas into METHOD=AES-128 and URI="encrypt.key".
        Map<String, String> map = new HashMap<>();
        String val = line.substring(line.indexOf(":") + 1);
        String[] arr = val.split(",");
        for (String pair : arr) {
            int i = pair.indexOf("=");
            // Pieces without an equals sign, such as the tail of a quoted value cut at a comma,
            // are skipped.
            if (i >= 0){
                String key = pair.substring(0, i);
                String v = pair.substring(i + 1);
                // A quoted value is searched again in the full attribute list, using the key as
                // the regex prefix, so a value containing commas is still read whole. For the
                // example, URI yields encrypt.key without quotes.
                if (v.contains("\"")) {
                    // 如果包含引号，则使用正则解析
                    Matcher matcher = Pattern.compile(key + "= *\"(.*?)\"").matcher(val);
                    if (matcher.find()) {
                        String v1 = matcher.group(1).trim();
                        // Keys are upper-cased and trimmed, so a later duplicate overwrites an
                        // earlier one; a quoted value the regex cannot match is not stored.
                        map.put(key.toUpperCase().trim(), v1);
                    }
                } else {
                    map.put(key.toUpperCase().trim(), v.replace("\"", "").trim());
                }
            }
        }
        return map;
    }
}
