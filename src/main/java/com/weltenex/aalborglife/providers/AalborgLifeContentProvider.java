/*
 * Registers this provider's authority string with the base content provider when the class is
 * first loaded.
 */
package com.weltenex.aalborglife.providers;

import com.weltenex.providers.WelteNexContentProvider;

public class AalborgLifeContentProvider extends WelteNexContentProvider {

    static {
        SetAuthority("com.weltenex.aalborglife.providers.AalborgLifeContentProvider");
    }
}
