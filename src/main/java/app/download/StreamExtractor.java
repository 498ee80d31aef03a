/*
 * Looks up a YouTube video with the NewPipe extractor on a background task and hands the caller a
 * JSON summary. The summary has the title, the uploader, a videoList of video-only streams sorted
 * by height (highest first) and an audioList sorted by bitrate (highest first). Each list entry
 * holds the stream url and a readable label. A static initializer registers the HTTP client
 * NewPipe uses, built on Spring's RestTemplate, so it is in place before any lookup through this
 * class. Extraction errors become a short Toast instead of a callback.
 */
package app.download;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ObjectUtil;
import com.jalriro.common.util.AsyncTaskUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class StreamExtractor {
    public static void extract(Activity activity, String url, Consumer<JSONObject> dataLoadAction) {
        // doInBackground returns either the result object or the caught exception, and onResult
        // tells them apart by type. This way a failure never reaches dataLoadAction as data.
        AsyncTaskUtil.executeWithMessage(activity, "loading", new AsyncTaskUtil.BackgroundTask() {
            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {
                try {
                    StreamInfo info = getStreamInfo(url);
                    List<VideoStream> videoStreams = info.getVideoOnlyStreams();
                    // Multiplying the comparison by -1 reverses it, so the tallest stream comes
                    // first; the list is sorted in place.
                    videoStreams.sort((vs1, vs2) -> Integer.compare(vs1.getHeight(), vs2.getHeight()) * -1);
                    JSONArray videoList = new JSONArray();
                    for (VideoStream videoStream : videoStreams) {
                        JSONObject videoItem = new JSONObject();
                        videoItem.put("url", videoStream.getContent());
                        // Label parts are separated by three spaces. The quality text is used when
                        // present, otherwise height plus "P" and frame rate plus "fps", then
                        // bitrate plus "bit". For example, quality "720p" with bitrate 1500000
                        // gives "720p   1500000bit   " when ObjectUtil.ifNotEmpty passes the
                        // bitrate on.
                        StringBuilder desc = new StringBuilder();
                        String videoQuality = videoStream.getQuality();
                        if (StringUtils.isNotEmpty(videoQuality)) {
                            desc.append(videoQuality);
                            desc.append("   ");
                        } else {
                            ObjectUtil.ifNotEmpty(videoStream.getHeight(), (val) -> {
                                desc.append(val).append("P").append("   ");
                            });
                            ObjectUtil.ifNotEmpty(videoStream.getFps(), (val) -> {
                                desc.append(val).append("fps").append("   ");
                            });
                        }
                        ObjectUtil.ifNotEmpty(videoStream.getBitrate(), (val) -> {
                            desc.append(val).append("bit").append("   ");
                        });
                        videoItem.put("label", desc.toString());
                        videoList.add(videoItem);
                    }

                    List<AudioStream> audioStreams = info.getAudioStreams();
                    audioStreams.sort((as1, as2) -> Integer.compare(as1.getBitrate(), as2.getBitrate()) * -1);
                    JSONArray audioList = new JSONArray();
                    for (AudioStream audioStream : audioStreams) {
                        JSONObject audioItem = new JSONObject();
                        audioItem.put("url", audioStream.getContent());
                        // Audio labels are the bitrate then the codec, each added only if
                        // ObjectUtil.ifNotEmpty passes it on.
                        StringBuilder desc = new StringBuilder();
                        ObjectUtil.ifNotEmpty(audioStream.getBitrate(), (val) -> {
                            desc.append(val).append("bit").append("   ");
                        });
                        ObjectUtil.ifNotEmpty(audioStream.getCodec(), (val) -> {
                            desc.append(val).append("   ");
                        });
                        audioItem.put("label", desc.toString());
                        audioList.add(audioItem);
                    }
                    JSONObject result = new JSONObject();
                    result.put("title", info.getName());
                    result.put("uploader", info.getUploaderName());
                    result.put("videoList", videoList);
                    result.put("audioList", audioList);
                    return result;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onResult(Object data) {
                if (data instanceof Exception) {
                    Exception e = (Exception) data;
                    Toast.makeText(activity, "extract error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    dataLoadAction.accept((JSONObject) data);
                }
            }
        });
    }

    static {
        // NewPipe.init must run before StreamInfo.getInfo, and the static block runs it on the
        // first use of this class.
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(@Nonnull Request request) {
                String url = request.url();
                HttpMethod method = HttpMethod.valueOf(request.httpMethod());
                HttpHeaders headers = new HttpHeaders();
                Map<String, List<String>> headerMap = request.headers();
                if (request.headers() != null) {
                    for (String key : headerMap.keySet()) {
                        // Only the first value of each header name is forwarded.
                        headers.add(key, headerMap.get(key).get(0));
                    }
                }
                // The request body is decoded with the platform default charset and sent as a
                // string.
                String requestBody = request.dataToSend() != null ? new String(request.dataToSend()) : null;
                final RestTemplate restTemplate = new RestTemplate();
                ResponseEntity<String> response = restTemplate.exchange(url, method, new HttpEntity<>(requestBody, headers), String.class);
                // The status code, headers, body and requested URL go back to NewPipe, with the
                // status message passed as null.
                return new Response(response.getStatusCode().value(), null, response.getHeaders(), response.getBody(), url);
            }
        });
    }

    public static StreamInfo getStreamInfo(String url) throws IOException, ExtractionException {
        // Always queries the YouTube service, whatever the URL.
        return StreamInfo.getInfo(ServiceList.YouTube, url);
    }
}
