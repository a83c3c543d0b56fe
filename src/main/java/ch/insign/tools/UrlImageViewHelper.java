package ch.insign.tools;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Loads an image from a URL into an ImageView through the UrlImageViewHelper library.
 */
public class UrlImageViewHelper {

    /**
     * Shows defaultDrawable until the image has loaded; a cached copy younger than cacheDurationMs
     * is used without a new download.
     */
    public static void setUrlDrawable(ImageView imageView, String url, Drawable defaultDrawable, long cacheDurationMs) {
        com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(imageView, url, defaultDrawable, cacheDurationMs);
    }
}
