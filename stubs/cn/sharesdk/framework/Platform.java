package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for a ShareSDK sign-in platform (cn.sharesdk.framework.Platform: QQ, Sina Weibo). The real
 * sign-in goes through the QQ/Weibo app or web page and their servers; none exists here.
 * showUser(null) (sign in and fetch the user's data) answers cancelled, on the main thread, unless a
 * test gave ShareSDK an account for this platform (ShareSDK.giveAccount): then it completes with that
 * account's user data and keeps its id in getDb().getUserId(). The members LoginActivity calls:
 *   getName, getDb, isValid (signed in), removeAccount (sign out), SSOSetting,
 *   showUser, setPlatformActionListener.
 */
public class Platform {
    static final int ACTION_USER_INFO = 8;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        return db.userId != null;
    }

    public void removeAccount() {
        db.userId = null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** whether to sign in through the platform's own app (false) or its web page (true): no difference here */
    public void SSOSetting(boolean disableSso) {
    }

    public void showUser(String account) {
        final Object[] given = ShareSDK.takeAccount(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (given == null) {
                    listener.onCancel(Platform.this, ACTION_USER_INFO);
                } else {
                    db.userId = (String) given[0];
                    listener.onComplete(Platform.this, ACTION_USER_INFO, (HashMap<String, Object>) given[1]);
                }
            }
        });
    }
}
