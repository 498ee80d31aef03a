package app.miniapp3;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.query.Select;
import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ListMapper;
import com.jalriro.common.util.BitmapUtils;
import com.jalriro.common.util.DbLockHelper;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.MiniAppConfig;
import com.jalriro.tincat.module.miniapp.po.MiniAppPo;

import java.util.List;
import java.util.UUID;

public class MiniAppRepo {

	public static MiniApp create(Context ctx, String name, String url, Bitmap icon) {
		MiniAppConfig config = new MiniAppConfig();
		// New apps start with the float button and ad blocking on; the config is stored as a JSON
		// string.
		config.showFloatButton = true;
		config.turnOnAdblock = true;

		MiniAppPo po = new MiniAppPo();
		// A random UUID with its dashes removed gives 32 hex characters, used as the app's own
		// data directory name.
		po.dataDir = UUID.randomUUID().toString().replace("-", "");
		po.name = name;
		if (icon != null) {
			po.icon = BitmapUtils.encode(icon);
		}
		po.url = url;
		po.config = JSON.toJSONString(config);

		DbLockHelper.insert(po);

		return po.toDomain();

	}
	
	public static MiniApp findById(long id) {
		MiniAppPo po = DbLockHelper.selectSingle(new Select().from(MiniAppPo.class).where("id=?", id));
		// Returns null when no row has the id.
		if (po == null) {
			return null;
		}
		return po.toDomain();
	}
	
	public static List<MiniApp> findAll() {
		List<MiniAppPo> rows = DbLockHelper.select(new Select().from(MiniAppPo.class).orderBy("sortValue asc"));
		return ListMapper.map(MiniApp.class, rows, MiniAppPo::toDomain);
	}
	
}
