/*
 * Holds a deep link Uri and a label, readable only by same-package code through package-private
 * getters.
 */
package com.lorredex.push;

import android.net.Uri;

public class DeferredData {
    private Uri deepLink;
    private String label;

    public DeferredData(Uri deepLink, String label){
        this.deepLink = deepLink;
        this.label = label;
    }

    Uri getDeepLink(){
        return deepLink;
    }

    String getLabel(){
        return label;
    }
}
