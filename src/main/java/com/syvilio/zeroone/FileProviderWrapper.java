/*
 * Subclass of the support FileProvider that adds no behaviour.
 */
package com.syvilio.zeroone;

import android.support.v4.content.FileProvider;

@SuppressWarnings("WeakerAccess")
public class FileProviderWrapper extends FileProvider {
    // See FileProvider
}
