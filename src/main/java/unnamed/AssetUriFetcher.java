/*
 * Lets Picasso load images bundled in the app's assets: canHandleRequest accepts file URIs whose
 * first path segment is android_asset, and load strips that prefix and opens the rest through the
 * AssetManager.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

public class AssetUriFetcher extends RequestHandler {
    // Length of the "file:///android_asset/" prefix
    public static final int ASSET_PREFIX_LENGTH = "file:///android_asset/".length();

    public final AssetManager assets;

    public AssetUriFetcher(Context context) {
        this.assets = context.getAssets();
    }

    public static String getAssetPath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return "file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        InputStream is = assets.open(getAssetPath(request));
        // The opened stream is handed to Picasso in the Result rather than closed here.
        return new Result(is, Picasso.LoadedFrom.DISK);
    }
}
