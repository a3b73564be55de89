/*
 * Provides one device id per install context. The singleton is built from XDPlatform._context and
 * looks for the id in memory, then in the "xdsdk" SharedPreferences, then in a file under a hidden
 * directory on external storage. It generates a random UUID only if all three are empty. The
 * constructor writes whichever id it found back to both stores, so afterwards the preferences and
 * the file hold the same value.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

public class Device {

    private static final String DIR =
            Environment.getExternalStorageDirectory() + File.separator + ".zenlelix";
    private static final String KEY = "device_id";
    private static volatile Device instance;
    private String id;
    private SharedPreferences preferences;

    public static Device instance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    // XDPlatform._context must already be set on the first call. The volatile
                    // field with the double check builds only one Device.
                    instance = new Device(XDPlatform._context);
                }
            }
        }
        return instance;
    }

    private Device(Context context) {
        preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);
        // Creates the hidden directory so writeToFile can create the file inside it; the result is
        // not checked.
        new File(DIR).mkdirs();
        // Persists the resolved id. For example, if the preferences are empty but the file holds
        // an id, the file value is read and copied into the preferences.
        setId(getId());
    }

    public String getId() {
        // 第一次获取，尝试从SharedPreferences读取
        String id = this.id;
        if (id == null) {
            id = preferences.getString(KEY, null);
        }

        // 第二次获取，尝试从设备SD卡上读取
        // SD卡目录：/sdcard/.zenlelix/device_id
        if (id == null) {
            id = readFromFile(DIR + File.separator + KEY);
        }

        // 都没保存过，生成一个新的
        if (id == null) {
            // A generated id is saved only through the constructor's setId; after that, this.id
            // short-circuits every later call.
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    private void setId(String id) {
        this.id = id;
        // 保存起来
        if (id != null) {
            preferences.edit().putString(KEY, id).apply();
            writeToFile(DIR + File.separator + KEY, id);
        }
    }

    private static String readFromFile(String filename) {
        String string = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            // Only the first line is read. An empty file gives null, so getId falls through to a
            // new UUID.
            string = reader.readLine();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return string;
    }

    private static void writeToFile(String filename, String string) {
        Writer writer = null;
        try {
            writer = new FileWriter(filename);
            // Written without a newline; readLine still returns the whole value at end of stream.
            writer.write(string);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
