/*
 * Downloads an image on a new thread and sets it on the view via the main thread. Any failure,
 * including data that will not decode, shows default_head_img instead. Every call starts its own
 * thread, with no caching and no cancellation.
 */
package com.calvario.live.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.calvario.live.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载: 后台下载, 主线程显示
 */

public class ImageLoadHelper {

    public static void loadHeadImage(Context context, final String url, final ImageView imageView) {
        // Built from the context's main looper so the ImageView is only touched on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // A null or malformed url throws here, is caught below and ends in the default
                    // image.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // Returns null for data that is not an image, which the null check below
                        // turns into the default image.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Runs after try-with-resources has already closed the stream, and also
                        // when reading failed.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // result is null after any exception as well as after a failed decode.
                        if (null != result) {
                            imageView.setImageBitmap(result);
                        } else {
                            imageView.setImageResource(R.drawable.default_head_img);
                        }
                    }
                });
            }
        }).start();
    }
}
