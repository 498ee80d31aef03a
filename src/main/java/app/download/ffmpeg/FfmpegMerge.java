/*
 * Runs an ffmpeg command asynchronously and reports the outcome as a MergeResult. The session's
 * full log is first written to a file named log beside the metadata file. The return code then
 * decides between a success result carrying the target file and a failure carrying an IOException
 * with the code.
 */
package app.download.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.ReturnCode;
import com.jalriro.common.util.FileReset;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.CommandRunner;
import com.jalriro.download.core.Plan;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

public final class FfmpegMerge {
    private static final String TAG = "FfmpegMerge";

    /**
     * 执行命令合并
     */
    public static void executeMerge(Context context,
                                    Plan plan,
                                    File metaFile,
                                    String ffmpegCmd,
                                    File targetFile,
                                    Consumer<MergeResult> callback) {

        Log.d(TAG,  "执行ffmpeg命令:" + ffmpegCmd);

        CommandRunner.runAsync(ffmpegCmd, session -> {
            // The log file is replaced on every run, so it holds only the latest session; a
            // failure to write it is printed and ignored so the callback still runs.
            File logFile = new File(metaFile.getParentFile().getAbsolutePath() + "/log");
            try {
                FileReset.delete(logFile);
                FileUtils.writeStringToFile(logFile, session.getLogsAsString(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any return code other than success ends as a failure result.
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
}
