package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * One package as the package list and the best-selling strip receive it. The image is fetched
 * from its URL on first use and kept in memory only (a Bitmap is not Serializable).
 */
public class PackageInfo implements Serializable {

    public String packageCode;
    public String imageUrl;
    public String displayName;
    public String title;
    public String description;
    public String longDescription;
    public String packKey;
    public String price;
    public transient Bitmap bitmap;

    public PackageInfo(String packageCode) {
        this.packageCode = packageCode;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        this.bitmap = null;
    }

    public void setDetails(String code, String displayName, String title, String shortDesc,
                           String longDesc, String key, String price) {
        this.packageCode = code;
        this.displayName = displayName;
        this.title = title;
        this.description = shortDesc;
        this.longDescription = longDesc;
        this.packKey = key;
        this.price = price;
    }

    /**
     * Loads the image from imageUrl once, on a worker thread (the callers run on the UI thread),
     * and returns null when there is no URL or it cannot be read.
     */
    public Bitmap getBitmap() {
        if (bitmap == null && imageUrl != null && imageUrl.length() > 0) {
            final Bitmap[] loaded = new Bitmap[1];
            Thread loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream in = null;
                    try {
                        in = new URL(imageUrl).openStream();
                        loaded[0] = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (in != null) in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            loader.start();
            try {
                loader.join(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bitmap = loaded[0];
        }
        return bitmap;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPackKey() {
        return packKey;
    }

    public String getPrice() {
        return price;
    }
}
