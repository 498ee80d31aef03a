/*
 * Describes one mini app and the operations on its stored record and its on-disk WebView data. The
 * fields mirror a MiniAppPo row, with config kept there as a JSON string. save() writes every
 * field back to the row with the same id, and updateIcon() ends by calling it. The dataDir suffix
 * names both directories, and the same suffix is the WebView data directory suffix that
 * MiniAppActivity sets, so sizing and uninstalling act on that mini app's folders.
 */
package com.jalriro.tincat.module.miniapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebSettings;

import androidx.appcompat.content.res.AppCompatResources;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.BitmapUtils;
import com.jalriro.common.util.DbLockHelper;
import com.jalriro.common.util.FileReset;
import com.jalriro.tincat.module.miniapp.po.MiniAppPo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import resource.DrawableIds;

/**
 * 微应用
 */
public class MiniApp implements Serializable {

    /**
     * Primary key of the MiniAppPo row; save() and uninstall() both select the row by it.
     */
    public long id;

    public String name;

    public String icon;

    public String url;

    public int sortValue;

    /**
     * 隔离webview数据的目录后缀
     */
    public String dataDir;

    /**
     * 微应用配置
     */
    public MiniAppConfig config;

    /**
     * 查看WebView缓存目录
     */
    public File queryCacheDir(Context context) {
        // Context.getDir prefixes the name with app_ and creates the folder if it is missing, so
        // this resolves to app_webview_<dataDir>, where a WebView keeps its data after
        // WebView.setDataDirectorySuffix(dataDir); even a size query leaves the folder in place.
        return context.getDir("webview_" + dataDir, Context.MODE_PRIVATE);
    }

    /**
     * 查看WebView缓存大小
     */
    public long queryCacheSize(Context context) {
        File file = queryCacheDir(context);
        return FileReset.size(file);
    }

    /**
     * 查看微应用数据目录
     */
    public File queryDataDir(Context context) {
        // Only builds the path cache/webview_<dataDir>; unlike queryCacheDir, nothing is created
        // here.
        return new File(context.getCacheDir().getAbsolutePath() + "/webview_" + dataDir);
    }

    /**
     * 查看微应用数据大小
     */
    public long queryDataSize(Context context) {
        File file = queryDataDir(context);
        return FileReset.size(file);
    }

    /**
     * 查看图标
     */
    public Bitmap queryIcon(Context context) {
        if (StringUtils.isEmpty(icon)) {
            // With no stored icon, the bitmap of the bundled default drawable is used instead.
            return ((BitmapDrawable) AppCompatResources.getDrawable(context, DrawableIds.defaultIcon)).getBitmap();
        } else {
            // Otherwise icon holds the string that BitmapUtils.encode produced in updateIcon.
            return BitmapUtils.decode(icon);
        }
    }

    /**
     * 查询图标背景色
     */
    public int queryIconBackgroundColor(Bitmap bitmap) {
        // 从图标右下角开始查找第一个非透明像素的颜色
        for (int x = bitmap.getWidth() - 1; x >= 0; x--) {
            // Columns are scanned right to left and each column bottom to top, so on a 48x48 icon
            // (47,47) is read first, then (47,46). A value of 0 is fully transparent black; any
            // other pixel ends the scan, and its alpha is dropped to give an opaque colour. A
            // fully transparent icon falls through to white.
            for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel != 0) {
                    Color color = Color.valueOf(pixel);
                    return Color.rgb(color.red(), color.green(), color.blue());
                }
            }
        }
        return Color.parseColor("#ffffff");
    }

    /**
     * Webview缓存模式
     */
    public int queryWebviewCacheMode() {
        String cacheMode = config.queryCacheMode();
        switch (cacheMode) {
            case MiniAppConfig.CacheMode_CacheElseNetwork:
                return WebSettings.LOAD_CACHE_ELSE_NETWORK;
            case MiniAppConfig.CacheMode_NoCache:
                return WebSettings.LOAD_NO_CACHE;
            case MiniAppConfig.CacheMode_Default:
                return WebSettings.LOAD_DEFAULT;
            default:
                // Unrecognised strings map to LOAD_NORMAL; an empty value never reaches here
                // because queryCacheMode turns it into Default.
                return WebSettings.LOAD_NORMAL;
        }
    }

    /**
     * 更新数据
     */
    public void save() {
        // Loads the existing row by id and overwrites every column from this object, so the row
        // must already exist.
        MiniAppPo miniAppPo = DbLockHelper.selectSingle(new Select().from(MiniAppPo.class).where("id=?", id));
        miniAppPo.name = this.name;
        miniAppPo.icon = this.icon;
        miniAppPo.url = this.url;
        miniAppPo.sortValue = this.sortValue;
        miniAppPo.dataDir = this.dataDir;
        miniAppPo.config = JSON.toJSONString(this.config);
        DbLockHelper.update(miniAppPo);
    }

    /**
     * 卸载微应用
     */
    public void uninstall(Context context) {
        // 删除webview数据目录
        File dataDir = queryDataDir(context);
        // Removes the cache-side folder first, then the getDir folder, and last the database row.
        FileReset.delete(dataDir);
        // 删除webview缓存
        File cacheDir = queryCacheDir(context);
        FileReset.delete(cacheDir);
        // 删除数据
        DbLockHelper.delete(new Delete().from(MiniAppPo.class).where("id=?", id));
    }

    /**
     * 设置图标
     */
    public void updateIcon(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // The stream is fully decoded before it is closed; the bitmap is then re-encoded into the
        // icon string.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        FileReset.closeQuietly(inputStream);
        this.icon = BitmapUtils.encode(bitmap);

        // Persists the whole record, not just the icon, so any other unsaved field changes are
        // written too.
        save();
    }
}
