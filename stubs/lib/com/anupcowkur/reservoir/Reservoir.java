/*
 * Stand-in for the Reservoir library (com.anupcowkur.reservoir), which no registry reachable here
 * serves. A small working disk cache: each key is one JSON file (Gson) under the app's cache dir;
 * the async calls do the disk work on a background thread and answer on the main thread.
 */
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Reservoir {

    private static final Gson GSON = new Gson();
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    private static File cacheDir;
    private static long maxSize;

    public static synchronized void init(Context context, long size) throws IOException {
        File dir = new File(context.getCacheDir(), "reservoir");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        cacheDir = dir;
        maxSize = size;
    }

    public static <T> T get(String key, Class<T> classOfT) throws IOException {
        File file = file(key);
        if (!file.isFile()) {
            throw new IOException("Object with key " + key + " is not in the cache");
        }
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), classOfT);
    }

    public static void putAsync(final String key, Object object, final ReservoirPutCallback callback) {
        final byte[] json = GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
        DISK.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only this one object's size is checked against maxSize, and no file is ever
                    // evicted, so the cache can grow past maxSize in total. The library's disk
                    // cache instead removes the least recently used entries to stay within its
                    // size.
                    if (json.length > maxSize) {
                        throw new IOException("Object is larger than the cache");
                    }
                    Files.write(file(key).toPath(), json);
                    answer(callback, null);
                } catch (IOException e) {
                    answer(callback, e);
                }
            }
        });
    }

    public static void deleteAsync(final String key, final ReservoirDeleteCallback callback) {
        DISK.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Files.deleteIfExists(file(key).toPath());
                    answer(callback, null);
                } catch (IOException e) {
                    answer(callback, e);
                }
            }
        });
    }

    private static File file(String key) throws IOException {
        if (cacheDir == null) {
            throw new IOException("Reservoir.init was not called");
        }
        return new File(cacheDir, URLEncoder.encode(key, "UTF-8"));
    }

    private static void answer(final Object callback, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof ReservoirPutCallback) {
                    if (error == null) ((ReservoirPutCallback) callback).onSuccess();
                    else ((ReservoirPutCallback) callback).onFailure(error);
                } else {
                    if (error == null) ((ReservoirDeleteCallback) callback).onSuccess();
                    else ((ReservoirDeleteCallback) callback).onFailure(error);
                }
            }
        });
    }
}
