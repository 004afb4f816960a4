/*
 * Returns the value of a string resource found by name in the Context's own package, or an empty
 * string for an empty name.
 */
package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

final class ResourceReader {

    static String readResource(Context context, String resource) {

        if (resource.isEmpty())
            return "";

        String name = resource.trim();
        boolean validName = name != null && !name.matches("^[0-9]");

        if (!validName)
            return "";

        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        int id = 0;
        if (res != null && pkgName != null)
            id = res.getIdentifier(name, "string", pkgName);

        // An unknown name gives id 0, and getString(0) throws Resources.NotFoundException, which
        // the EnvironmentConfig constructor catches.
        return context.getResources().getString(id);
    }
}
