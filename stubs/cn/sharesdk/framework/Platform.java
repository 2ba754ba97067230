/*
 * Stand-in for the share and sign-in service's platform. The client counts as installed only
 * when the package manager has the platform's app. A share to an installed client hands it the
 * params (kept in lastShared) and completes; otherwise it fails. showUser completes only for a
 * user that a run signed in with signIn(), and cancels otherwise. Listeners are called on the
 * caller's thread; the callers post to the main thread themselves.
 */
package cn.sharesdk.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;

import com.mob.MobSDK;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;

    /** What the last share handed to a client, with "platform" and the dev info it went with. */
    public static ShareParams lastShared;
    private static final HashMap<String, HashMap<String, Object>> signedIn = new HashMap<>();

    private final String name;
    private final String clientPackage;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    HashMap<String, Object> devInfo;

    protected Platform(String name, String clientPackage) {
        this.name = name;
        this.clientPackage = clientPackage;
    }

    /** Signs a user in on the platform's client: the next showUser there answers with userInfo. */
    public static synchronized void signIn(String platformName, HashMap<String, Object> userInfo) {
        signedIn.put(platformName, userInfo);
    }

    public boolean isClientValid() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthValid() {
        return !db.values.isEmpty();
    }

    /**
     * removeCookie is ignored here; ShareSDK also clears its web cookies when it is true.
     */
    public void removeAccount(boolean removeCookie) {
        db.values.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void share(ShareParams params) {
        if (!isClientValid()) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, new ActivityNotFoundException());
            }
            return;
        }
        params.values.put("platform", name);
        if (devInfo != null) {
            params.values.putAll(devInfo);
        }
        lastShared = params;
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /**
     * Answers at once from signIn() data or cancels; ShareSDK instead authorizes through the
     * client and calls back later.
     */
    public void showUser(String account) {
        HashMap<String, Object> userInfo;
        synchronized (Platform.class) {
            userInfo = ShareSDK.removeCookieOnAuthorize ? signedIn.remove(name) : signedIn.get(name);
        }
        if (userInfo == null) {
            if (listener != null) {
                listener.onCancel(this, ACTION_USER_INFOR);
            }
            return;
        }
        db.values.clear();
        db.values.putAll(userInfo);
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, userInfo);
        }
    }

    public static class ShareParams {

        public final HashMap<String, Object> values = new HashMap<>();

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }
    }
}
