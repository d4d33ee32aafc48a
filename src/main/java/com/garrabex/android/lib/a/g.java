package com.garrabex.android.lib.a;

/**
 * When executed, calls access$2700 on the f instance given at construction.
 */
final class g implements Runnable {
    private f a;

    g(f host){
        a = host;
    }

    @Override
    public final void run() {
        f.access$2700(a);
    }
}
