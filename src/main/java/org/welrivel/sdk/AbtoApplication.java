package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.welrivel.db.DBProvider;

/**
 * Holds the one AbtoPhone of the process and the content provider of the SDK's data.
 */
public class AbtoApplication extends Application implements AbtoApplicationInterface {
    private DBProvider mContentProvider;
    private AbtoPhone mAbtoPhone;

    @Override
    public void onCreate() {
        super.onCreate();
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = getPackageName() + ".welrivel.db";
        mContentProvider = new DBProvider();
        // Runs the provider's onCreate.
        mContentProvider.attachInfo(this, providerInfo);
        // onCreate runs on the main thread, whose Looper the phone's Handlers need.
        mAbtoPhone = AbtoPhone.init(this);
    }

    public AbtoPhone getAbtoPhone() {
        return mAbtoPhone;
    }

    @Override
    public ContentProvider getContentProvider() {
        return mContentProvider;
    }
}
