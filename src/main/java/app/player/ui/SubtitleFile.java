/*
 * Parses SubRip-style subtitle text into a list of cues and writes them back out with an
 * adjustable time shift. parse reads the whole text line by line. It collects a time line
 * containing "-->" and the text lines after it, and turns each block into a cue when a blank line
 * or the end of input closes it. setTimeOffset affects only toString, which renumbers the stored
 * cues from 1 and prints each time plus the offset; the cues keep their parsed times.
 */
package app.player.ui;

import android.content.Context;
import android.net.Uri;

import com.jalriro.common.util.FileReset;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubtitleFile {

    private List<SubtitleCue> cues = new LinkedList<>();

    /**
     * Milliseconds added to every start and end time on output.
     */
    private long timeOffset = 0L;

    public static SubtitleFile parse(Context context, Uri subtitleUri) throws IOException {
        SubtitleFile subtitleFile = new SubtitleFile();
        String content = FileReset.readText(context, subtitleUri);
        // 删除 \r 换行符
        content = content.replace("\r", "");
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        String timeLine = null;
        StringBuilder stringBuilder = new StringBuilder();
        // The limit keeps trailing empty strings, so input ending in a newline still yields a
        // blank line that closes the last block.
        for (String s : content.split("\n", Integer.MAX_VALUE)) {
            if (StringUtils.isEmpty(s)) {
                // A blank line closes a block only when both a time line and some text were seen;
                // otherwise it is skipped and any pending state carries over.
                if (StringUtils.isNotEmpty(timeLine) && stringBuilder.length() > 0) {
                    // 时间区域和字幕区域至少需要有1个有效行
                    String[] times = null;
                    // A time line without "-->" parts or with unparsable times is logged, and no
                    // cue is added; its text is dropped with it.
                    try {
                        times = timeLine.split("-->");
                        SubtitleCue subtitleCue = new SubtitleCue();
                        subtitleCue.text = stringBuilder.toString();
                        // Parsed with the same pattern and default time zone that toString formats
                        // with, so an unshifted cue prints its original times.
                        subtitleCue.startTime = dateFormat.parse(times[0].trim()).getTime();
                        subtitleCue.endTime = dateFormat.parse(times[1].trim()).getTime();
                        subtitleFile.cues.add(subtitleCue);
                        stringBuilder.setLength(0);
                        timeLine = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        stringBuilder.setLength(0);
                        timeLine = null;
                    }
                }
            } else {
                String currentLine = s.trim();
                // A line with the arrow replaces any pending time line. Lines seen while timeLine
                // is null, such as cue numbers after a closed block, are ignored.
                if (currentLine.contains("-->")) {
                    // 是时间区域
                    timeLine = currentLine.trim();
                } else if (StringUtils.isNotEmpty(timeLine)) {
                    // 是字幕区域，字幕区域必须要有时间
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("\n");
                        stringBuilder.append(currentLine.trim());
                    } else {
                        stringBuilder.append(currentLine);
                    }
                }
            }
        }
        try {
            // Handles a final block that is not followed by a blank line.
            if (StringUtils.isNotEmpty(timeLine) && stringBuilder.length() > 0) {
                // 检测到一个时间区域和字幕区域
                String[] times = timeLine.split("-->");
                SubtitleCue subtitleCue = new SubtitleCue();
                subtitleCue.text = stringBuilder.toString();
                subtitleCue.startTime = dateFormat.parse(times[0].trim()).getTime();
                subtitleCue.endTime = dateFormat.parse(times[1].trim()).getTime();
                subtitleFile.cues.add(subtitleCue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subtitleFile;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    @Override
    public String toString() {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        int index = 1;
        StringBuilder text = new StringBuilder();
        for (SubtitleCue cue : this.cues) {
            text.append(index);
            text.append("\n");
            // For example, a cue parsed as 00:00:01,000 --> 00:00:02,500 with an offset of 1500
            // prints 00:00:02,500 --> 00:00:04,000.
            text.append(dateFormat.format(new Date(cue.startTime + this.timeOffset)));
            text.append(" --> ");
            text.append(dateFormat.format(new Date(cue.endTime + this.timeOffset)));
            text.append("\n");
            text.append(cue.text);
            text.append("\n\n");
            ++index;
        }
        return text.toString();
    }

    public static class SubtitleCue {

        public long startTime;

        public long endTime;

        public String text;

    }


}
