package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.RowBinder;

/**
 * One layout filled from its data, the way list rows are (see RowBinder).
 */
public class ViewHolder {

    private final View view;

    public ViewHolder(Context context, int layout, JSONObject data) {
        view = LayoutInflater.from(context).inflate(layout, null);
        RowBinder.bind(view, data, child -> { });
    }

    public View getView() {
        return view;
    }
}
