/*
 * Single-method callback receiving account id, MIME type and text of MWI information.
 */
package org.welrivel.sdk;

public interface OnMwiEventListener {
    void onMwiInfo(long accId, String mime, String text);
}
