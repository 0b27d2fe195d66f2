package unnamed;

import java.io.Serializable;

/**
 * One package as the package list and the best-selling strip receive it, with the address of its
 * image.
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

    public PackageInfo(String packageCode) {
        this.packageCode = packageCode;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    /** The image address, or null when there is none (an empty address is not a loadable one). */
    public String getImageUrl() {
        return imageUrl == null || imageUrl.isEmpty() ? null : imageUrl;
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
