/*
 * Shows remote images through Universal Image Loader. The shared loader is set up lazily with its
 * default configuration.
 */
package com.inter.firesdklib.image.loader;

import android.widget.ImageView;

import com.inter.firesdklib.core.SdkState;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads remote icons through Universal Image Loader, set up with SdkState.appContext on first use.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void displayImage(String url, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Initialisation happens only once per process, so SdkState.appContext must be set before
        // the first call.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(SdkState.appContext));
        }
        loader.displayImage(url, imageView);
    }
}
