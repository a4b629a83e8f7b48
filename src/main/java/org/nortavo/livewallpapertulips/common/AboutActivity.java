package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * About screen: the about text, a link to the web site and, in a free version, one to the full
 * version's store page.
 */
public abstract class AboutActivity extends Activity {
    protected abstract Boolean isFullVersion();

    protected abstract String getFullVersionPackageName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.about_title);
        if (isFullVersion()) {
            findViewById(R.id.btnFullVersion).setVisibility(View.GONE);
        }
    }

    /**
     * The layout's handlers of btnFullVersion and btnWebSite.
     */
    public void onFullVersion(View view) {
        open("market://details?id=" + getFullVersionPackageName());
    }

    public void onWebSite(View view) {
        open(getString(R.string.site_url));
    }

    private void open(String uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
