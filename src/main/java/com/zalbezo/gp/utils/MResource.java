/*
 * Every UI class here finds its layouts, views, strings and styles this way, so a renamed resource
 * shows up only at run time, as a 0 id.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

/**
 * Resource ids by name, so the SDK needs no R class of the game.
 */
public class MResource {
    /**
     * 0 when the app has no such resource.
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
