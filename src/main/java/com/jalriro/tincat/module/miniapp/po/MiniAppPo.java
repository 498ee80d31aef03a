package com.jalriro.tincat.module.miniapp.po;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.alibaba.fastjson2.JSON;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.MiniAppConfig;

import org.apache.commons.lang3.StringUtils;

@Table(name = "t_app")
public class MiniAppPo extends Model {

    @Column(name = "name")
    public String name;
    @Column(name = "icon")
    public String icon;
    @Column(name = "url")
    public String url;
    @Column(name = "dataDir")
    public String dataDir;
    @Column(name = "config")
    public String config;
    @Column(name = "sortValue")
    public int sortValue;

    public MiniApp toDomain() {
        MiniApp app = new MiniApp();
        // The id comes from the ActiveAndroid Model, not from a column declared here.
        app.id = this.getId();
        app.name = this.name;
        app.icon = this.icon;
        app.url = this.url;
        app.sortValue = this.sortValue;
        app.dataDir = this.dataDir;
        // An empty or null config column gives a default MiniAppConfig and skips parsing. Any
        // other value must be JSON that MiniAppConfig can be read from.
        if (StringUtils.isEmpty(this.config)) {
            app.config = new MiniAppConfig();
        } else {
            app.config = JSON.parseObject(this.config, MiniAppConfig.class);
        }
        return app;
    }
}
