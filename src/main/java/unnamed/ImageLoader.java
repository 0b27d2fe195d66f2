package unnamed;

import android.graphics.Color;

/**
 * Types shared by the image-loading pieces. LoadedFrom tells where a bitmap came from; its colour is
 * the corner mark FadingBitmapDrawable draws.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public enum LoadedFrom {
        MEMORY(Color.GREEN),
        DISK(Color.BLUE),
        NETWORK(Color.RED);

        public final int color;

        LoadedFrom(int color) {
            this.color = color;
        }
    }
}
