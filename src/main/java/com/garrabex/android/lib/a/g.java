/*
 * When run, this Runnable passes its stored f instance to f's static access$2700.
 */
package com.garrabex.android.lib.a;

final class g implements Runnable {
    private f asset;

    g(f asset){
        this.asset = asset;
    }

    @Override
    public final void run() {
        f.access$2700(asset);
    }
}
