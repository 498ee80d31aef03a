package com.jalriro.download.api;

import com.jalriro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * What the user asks to download: passed to AddDownloadActivity as the "downloadInfo" extra and
 * turned into a Plan by Plan.addPlan.
 */
public class DownloadInfo implements Serializable {
    public String url;
    public Map<String, String> headers = new HashMap<>();
    public String fileName;
    public long fileLength;
    public String mimeType;
    public TaskType taskType;
    public boolean parallel;
    /** tree Uri of the folder the result is saved into */
    public String location;
    /** Plan.extral envelope {type, data} */
    public String extral;

    /**
     * The page the url was found on is sent along as its Referer.
     */
    public DownloadInfo(String pageUrl, String url) {
        this.url = url;
        if (StringUtils.isNotEmpty(pageUrl)) {
            headers.put("Referer", pageUrl);
        }
    }
}
