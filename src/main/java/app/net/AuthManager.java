package app.net;

import com.alibaba.fastjson2.JSON;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;

/**
 * The signed-in account's state, kept in the settings so a restart keeps it.
 */
public class AuthManager {

    /**
     * The signed-in account, or null when signed out.
     */
    public static UserInfo getUserInfo() {
        String json = KeyValueUtil.getString("UserInfo", null);
        return json == null ? null : JSON.parseObject(json, UserInfo.class);
    }

    public static UserInfo getUser() {
        return getUserInfo();
    }

    /**
     * Null signs out.
     */
    public static void setUserInfo(UserInfo userInfo) {
        KeyValueUtil.put("UserInfo", userInfo == null ? null : JSON.toJSONString(userInfo));
    }

    /**
     * The sign-in hook that ApiClient runs when a request needs an account; null while signed out.
     */
    public static Object getSignInCallback() {
        return getUserInfo() == null ? null : ApiClient.getSignInCallback();
    }
}
