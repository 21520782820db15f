/*
 * Stores the logged-in User in the "user_message" preferences file. The object is serialized with
 * Java serialization, then Base64-encoded into the "account" string, and loadAccount reverses
 * these steps. Both methods catch exceptions and print them: a failed save writes nothing, and a
 * failed load returns null.
 */
package com.zenritia.wind.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenritia.wind.entity.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 保存当前登录的账号. 存在 "user_message" 里, 注销时清除该文件即忘记账号.
 */
public class SaveUserUtil {

    public static void saveAccount(Context context, User user) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // writeObject needs User, and everything it refers to, to be Serializable; otherwise
            // the exception is caught below and nothing is saved.
            oos.writeObject(user);
            oos.close();
            // commit writes synchronously, so the account is on disk when this method returns.
            prefs(context).edit().putString("account", Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 保存的账号, 没有时为 null
     */
    public static User loadAccount(Context context) {
        String account = prefs(context).getString("account", null);
        if (account == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(account, Base64.DEFAULT)));
            // The stored bytes are read back as a User; data that cannot be decoded or
            // deserialized ends in the catch and returns null.
            return (User) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_message", Context.MODE_PRIVATE);
    }
}
