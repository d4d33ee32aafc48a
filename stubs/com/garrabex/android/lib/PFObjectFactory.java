/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.garrabex.android.lib.a.PlayerView;
import com.garrabex.android.lib.a.f;

/** Creates views and assets. */
public final class PFObjectFactory {
    public static PFView view(Activity activity) {
        return new PlayerView(activity);
    }

    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        return new f(context, uri, observer);
    }
}
