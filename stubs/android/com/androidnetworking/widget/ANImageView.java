/* Part of the Fast Android Networking replacement (see AndroidNetworking): an ImageView that loads its image from a URL. */
package com.androidnetworking.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.androidnetworking.common.ANRequest;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ANImageView extends ImageView {
    public ANImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the image off the main thread; a failed load keeps the current image. */
    public void setImageUrl(String url) {
        // Unlike the library, this neither caches nor cancels earlier loads.
        ANRequest.EXECUTOR.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    post(() -> setImageBitmap(bitmap));
                }
            } catch (IOException ignored) {
                // the placeholder stays
            }
        });
    }
}
