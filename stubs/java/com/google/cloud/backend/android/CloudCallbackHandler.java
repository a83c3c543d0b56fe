// Stand-in for the cloud backend client's CloudCallbackHandler (no registry serves the client).
package com.google.cloud.backend.android;

import android.util.Log;

import java.io.IOException;

/** Gets the result of a backend call on the main thread. */
public abstract class CloudCallbackHandler<T> {

    public abstract void onComplete(T results);

    public void onError(IOException exception) {
        Log.w("CloudCallbackHandler", "backend call failed", exception);
    }
}
