/*
 * Shows one custom ad banner built from the "custom" object of the "ad" config section, with an
 * icon, title and subtitle, and opens it through AdActions on tap. The view starts hidden.
 * loadCustomAd shows it only after every field is bound, and hides it when AdActions.isAdFree
 * returns true.
 */
package com.jalriro.tincat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import res.ViewIds;
import res.LayoutIds;

import app.net.AdActions;

import app.browser.menu.ScriptStore;

/**
 * 自定义查看广告
 **/
public class AdCustomView extends FrameLayout {

    public AdCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in layout preview, so no config lookup or image load runs there.
        if (!isInEditMode()) {
            addView(LayoutInflater.from(context).inflate(LayoutIds.adCustomView, null));
            setVisibility(GONE);
            loadCustomAd();
        }
    }


    private void onCustomAdClick(JSONObject customAd, View v) {
        AdActions.openAd(getContext(), customAd);
    }

    public void loadCustomAd() {
        if (AdActions.isAdFree()) {
            setVisibility(GONE);
            return;
        }

        // Any exception while reading the config or binding the views is only printed. Because
        // VISIBLE is set last, a failure during the first load leaves the view hidden.
        try {
            JSONObject customAd = ScriptStore.getConfigSection(getContext(), "ad").getJSONObject("custom");
            ImageView icon = findViewById(ViewIds.icon);
            TextView title = findViewById(ViewIds.title);
            TextView subtitle = findViewById(ViewIds.subtitle);

            // Glide is bound to the application context, so the load is not tied to the hosting
            // activity's lifecycle. The image fades in over 200 ms.
            Glide.with(getContext().getApplicationContext())
                    .load(customAd.getString("icon"))
                    .transition(DrawableTransitionOptions.withCrossFade(200)).into(icon);
            title.setText(customAd.getString("title"));
            subtitle.setText(customAd.getString("subtitle"));

            findViewById(ViewIds.adItem).setOnClickListener(v -> onCustomAdClick(customAd, v));
            setVisibility(VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
