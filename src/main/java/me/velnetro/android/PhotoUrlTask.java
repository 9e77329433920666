/*
 * Stores the Context passed to its constructor in a private field.
 */
package me.velnetro.android;

import android.content.Context;

public class PhotoUrlTask {

    private Context context;

    public PhotoUrlTask(Context context)
    {
        this.context = context;
    }
}
