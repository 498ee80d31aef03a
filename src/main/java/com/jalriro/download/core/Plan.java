/*
 * ActiveAndroid model for table t_plan, one row per download task, with static helpers that pass
 * each query through DbLockHelper. addPlan inserts a new row and picks its type from the URL
 * scheme, the DownloadInfo flags or the file name. The update helpers change a few columns by id
 * without loading the row. The extral column holds a JSON envelope with a type tag and a data
 * string; each typed getter returns null unless the tag matches, and each setter writes only the
 * in-memory field. getHeader decodes the headers column into a map.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DbLockHelper;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.UriHelper;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;

import app.download.task.DownloadTasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务计划表
 */
@Table(name = "t_plan")
public final class Plan extends Model {
    /**
     * Stored in the type column. addPlan assigns only Common, Parallel, Flv_Live, Ts_Live, M3U8
     * and Torrent; other values arrive through changeType.
     */
    public static final int Type_Common = 1; // 普通
    public static final int Type_M3U8 = 2; // m3u8
    public static final int Type_M3U8_Live = 3; // 直播录制
    public static final int Type_Parallel = 4; // 分片下载
    public static final int Type_Mpd = 5; // mpd
    
    public static final int Type_Mpd_Live = 6; // mpd直播
    
    public static final int Type_Flv_Live = 7; // flv直播
    public static final int Type_Ts_Live = 8; // ts直播
    
    public static final int Type_Yt = 9; // yt
    
    public static final int Type_Torrent = 10; // Torrent

    /**
     * Tags written into the type key of the extral envelope; each getter compares against exactly
     * one of them.
     */
    public static final String Extral_Type_M3U8_ResolutionInfo = "Extral_Type_M3U8_ResolutionInfo";
    
    public static final String Extral_Type_MPD_ResolutionInfo = "Extral_Type_MPD_ResolutionInfo";
    
    public static final String Extral_Type_Yt_ResolutionInfo = "Extral_Type_Yt_ResolutionInfo";
    
    public static final String Extral_Type_TorrentId = "Extral_Type_TorrentId";

    /**
     * Stored in the status column; addPlan starts rows as Downloading and getFinishTaskList
     * filters on Finish.
     */
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Resolution = "Resolution";
    public static final String Status_Merging = "Merging";
    public static final String Status_Finish = "Finish";
    public static final String Status_Failed = "Failed";


    @Column(name = "uuid")
    public String uuid;

    @Column(name = "url")
    public String url;

    /**
     * JSON object of request headers, or an empty string when none were given.
     */
    @Column(name = "headers")
    public String headers;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "locationUri")
    public String locationUri;

    @Column(name = "type")
    public int type; // 下载类型

    @Column(name = "status")
    public String status; // 任务状态

    @Column(name = "progress")
    public int progress;

    @Column(name = "progressText")
    public String progressText;

    @Column(name = "speed")
    public long speed;

    @Column(name = "extral")
    public String extral;
    
    /**
     * 1 or 0; M3U8LiveTask reads it to decide whether a long run of playlist fetch errors ends the
     * recording.
     */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    @Column(name = "remark")
    public String remark;


    /**
     * http-prefixed URLs (https included) start as Common, and each later check overrides the
     * earlier one. Parallel with TS_Live therefore gives Ts_Live (8). Other URLs resolve a display
     * name from the content URI. A name ending in .m3u8, checked case-insensitively, gives M3U8
     * with file name video.mp4; one ending in .torrent gives Torrent and keeps the name. Anything
     * else leaves type at the int default of 0.
     */
    public static long addPlan(Context context, DownloadInfo downloadInfo) {
        Plan plan = new Plan();
        // A random UUID with dashes removed, 32 hex characters.
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = downloadInfo.url;
        if (downloadInfo.headers != null) {
            plan.headers = JSON.toJSONString(downloadInfo.headers);
        } else {
            plan.headers = "";
        }
        plan.fileName = downloadInfo.fileName;
        String realUrl = null;
        if (downloadInfo.url.startsWith("http")) {
            plan.type = Type_Common;
            if (downloadInfo.parallel) {
                plan.type = Type_Parallel;
            }
            if (TaskType.FLV_Live == downloadInfo.taskType) {
                plan.type = Type_Flv_Live;
            }
            if (TaskType.TS_Live == downloadInfo.taskType) {
                plan.type = Type_Ts_Live;
            }
        } else {
            realUrl = FileReset.getFileName(context, Uri.parse(downloadInfo.url));
            if (realUrl.toLowerCase().endsWith(".m3u8")) {
                plan.type = Type_M3U8;
                plan.fileName = "video.mp4";
            }
            if (realUrl.toLowerCase().endsWith(".torrent")) {
                plan.type = Type_Torrent;
                plan.fileName = realUrl;
            }
        }
        plan.status = Status_Downloading;
        plan.progress = 0;
        plan.progressText = "0%";
        plan.extral = downloadInfo.extral;
        plan.locationUri = downloadInfo.location;
        // A snapshot of the global setting at creation; updateLiveAutoEnd changes it per task
        // later.
        plan.liveAutoEnd = DownloadTasks.getListener().loadSettings().liveAutoEnd ? 1 : 0;

        // The row is inserted first because the task directory is derived from the generated id.
        long planId = DbLockHelper.insert(plan);
        // For a local torrent, the file is copied from its content URI into the new task
        // directory.
        if (!downloadInfo.url.startsWith("http") && realUrl.toLowerCase().endsWith(".torrent")) {
            TorrentDownloadTask.copyUriToFile(context, BaseDownloadTask.createTaskDir(context, planId),
                    UriHelper.toUri(downloadInfo.url), realUrl);
        }
        return planId;
    }

    /**
     * Resets progress to 0. Live and torrent types get byte-style text "0B" and all others
     * count-style "0 / 0".
     */
    public static void changeType(long planId, String url, int type) {
        String progressText = "0 / 0";
        if(type == Type_M3U8_Live || type == Type_Mpd_Live || type == Type_Torrent) {
            progressText = "0B";
        }
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("type=?,url=?,progress=?,progressText=?", type, url, 0, progressText)
                .where("id=?", planId));
    }

    public static void delete(long planId) {
        DbLockHelper.delete(new Delete().from(Plan.class)
                .where("id=?", planId));
    }

    /**
     * Finished tasks, newest id first.
     */
    public static List<Plan> getFinishTaskList() {
        return DbLockHelper.select(new Select().from(Plan.class)
                .where("status=?", Status_Finish)
                .orderBy("id desc"));
    }


    public static Plan getPlan(long planId) {
        return DbLockHelper.selectSingle(new Select().from(Plan.class)
                .where("id=?", planId));
    }

    public static List<Plan> getPlanList() {
        return DbLockHelper.select(new Select().from(Plan.class)
                .orderBy("id desc"));
    }


    public static void updateExtral(long planId, String extral) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("extral=?", extral)
                .where("id=?", planId));
    }

    public static void updateFileName(long planId, String fileName) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("fileName=?", fileName)
                .where("id=?", planId));
    }
    
    public static void updateLiveAutoEnd(long planId, boolean liveAutoEnd) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("liveAutoEnd=?", liveAutoEnd ? 1 : 0)
                .where("id=?", planId));
    }

    public static void updateLocationUri(long planId, Uri uri) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("locationUri=?", uri.toString())
                .where("id=?", planId));
    }

    public static void updateM3U8EncryptMethod(long planId, String encryptMethod) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("m3u8EncryptMethod=?", encryptMethod)
                .where("id=?", planId));
    }

    public static void updateProgress(long planId, long speed, int progress, String progressText) {
        // A null text is stored as an empty string.
        if (progressText == null) {
            progressText = "";
        }
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("speed=?,progress=?,progressText=?", speed, progress, progressText)
                .where("id=?", planId));
    }

    public static void updateRemark(long planId, String remark) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("remark=?", remark)
                .where("id=?", planId));
    }

    public static void updateStatus(long planId, String status) {
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("status=?", status)
                .where("id=?", planId));
    }

    public static void updateTarget(long planId, DocumentFile file) {
        // A directory target's size is the sum computed by FileReset.getDirectorySize; name and
        // size are taken from the document, replacing earlier values.
        long fileSize = file.isDirectory() ? FileReset.getDirectorySize(file) : file.length();
        DbLockHelper.updateBySet(new Update(Plan.class)
                .set("targetUri=?,fileName=?,fileSize=?", file.getUri().toString(), file.getName(), fileSize)
                .where("id=?", planId));
    }


    /**
     * Returns null when extral is empty or tagged for another type. Malformed JSON is not caught
     * here, unlike in getHeader.
     */
    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (!Extral_Type_M3U8_ResolutionInfo.equals(extralObj.getString("type"))) {
            return null;
        }
        return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), M3U8ResolutionInfo.class);
    }
    
    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (!Extral_Type_MPD_ResolutionInfo.equals(extralObj.getString("type"))) {
            return null;
        }
        return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), MPDResolutionInfo.class);
    }
    
    public TorrentMeta getExtralTorrentMeta() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (!Extral_Type_TorrentId.equals(extralObj.getString("type"))) {
            return null;
        }
        return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), TorrentMeta.class);
    }
    
    public YtResolutionInfo getExtralYtResolutionInfo() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (!Extral_Type_Yt_ResolutionInfo.equals(extralObj.getString("type"))) {
            return null;
        }
        return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), YtResolutionInfo.class);
    }


    /**
     * Returns a new mutable map with every value converted to a string. It is empty when the
     * column is empty or fails to parse, so callers can add entries such as Range without changing
     * the stored headers.
     */
    public Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        if (StringUtils.isNotEmpty(this.headers)) {
            try {
                JSONObject headers = JSON.parseObject(this.headers);
                for (String key : headers.keySet()) {
                    header.put(key, headers.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return header;
    }


    /**
     * Sets only the field, with data stored as a JSON string inside the envelope; nothing is
     * written to the database, so callers persist it separately (updateExtral or save).
     */
    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        JSONObject extralObj = new JSONObject();
        extralObj.put("type", Extral_Type_M3U8_ResolutionInfo);
        extralObj.put("data", JSON.toJSONString(info));
        this.extral = extralObj.toJSONString();
    }
    
    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        JSONObject extralObj = new JSONObject();
        extralObj.put("type", Extral_Type_MPD_ResolutionInfo);
        extralObj.put("data", JSON.toJSONString(info));
        this.extral = extralObj.toJSONString();
    }
    
    public void setExtralTorrentMeta(TorrentMeta meta) {
        JSONObject extralObj = new JSONObject();
        extralObj.put("type", Extral_Type_TorrentId);
        extralObj.put("data", JSON.toJSONString(meta));
        this.extral = extralObj.toJSONString();
    }
    
    public void setExtralYtResolutionInfo(YtResolutionInfo info) {
        JSONObject extralObj = new JSONObject();
        extralObj.put("type", Extral_Type_Yt_ResolutionInfo);
        extralObj.put("data", JSON.toJSONString(info));
        this.extral = extralObj.toJSONString();
    }
}
