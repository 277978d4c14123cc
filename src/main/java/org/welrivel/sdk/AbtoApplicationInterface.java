package org.welrivel.sdk;

import android.content.ContentProvider;

/**
 * Implemented by the application: hands out the content provider that holds accounts, messages
 * and the call log.
 */
public interface AbtoApplicationInterface {
    ContentProvider getContentProvider();
}
