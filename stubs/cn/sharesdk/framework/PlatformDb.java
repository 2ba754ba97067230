/*
 * Stand-in for the share and sign-in service's store of the authorized account: the values of
 * the user who signed in on the platform ("icon" holds the avatar URL).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

    final HashMap<String, Object> values = new HashMap<>();

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public String getUserIcon() {
        return get("icon");
    }
}
