/*
 * Screen that shows a local HTML file in a WebView and offers it through a share menu. onCreate
 * starts loading an interstitial ad, takes the file path from saved state or from the intent, and
 * loads it as a file URI. Once a page finishes loading, its title becomes the action-bar subtitle.
 * The stored previewPath is what the share action later sends.
 */
package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.AdActivity;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;
import java.net.URLConnection;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.ads.AdCallback;
import tiny.lib.ads.AdInjector;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.activity_html_preview")
public final class HtmlPreviewActivity extends AdActivity {
    // Property descriptor handed to the view delegate
    private static final KProperty[] delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HtmlPreviewActivity.class),
                    "webView", "getWebView()Landroid/webkit/WebView;"))};

    private final ReadOnlyProperty<HtmlPreviewActivity, WebView> webViewProperty =
            ViewBindingsKt.bindView$default(this, null, 1, null);
    public final WebView getWebView() { return this.webViewProperty.getValue(this, delegatedProperties[0]); }

    /**
     * Empty until onCreate sets it; onCreateOptionsMenu builds the share URI from it.
     */
    private String previewPath = "";

    /**
     * Static accessor that gives the anonymous ad callback the activity's ad manager.
     */
    public static final AdInjector getHelper(HtmlPreviewActivity self) {
        return self.getAdManager();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getAdManager().loadInterstitial(this, new AdCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onReady() {
                // The interstitial is shown as soon as the ad reports ready, with no other
                // trigger.
                HtmlPreviewActivity.getHelper(HtmlPreviewActivity.this).showInterstitialIfReady(HtmlPreviewActivity.this, null);
            }
        });

        // Saved state is checked first, then the launching intent, both under the AppStorage
        // file-name key.
        String path = (savedState == null)
                ? null
                : savedState.getString(AppStorage.INSTANCE.getFileNameKey());

        if (path == null) {
            path = (getIntent() == null) ? null : getIntent().getStringExtra(AppStorage.INSTANCE.getFileNameKey());
        }

        // No path means nothing to preview, so the activity closes before touching the WebView.
        if (path != null) {
            this.previewPath = path;
        } else {
            finish();
            return;
        }

        getWebView().setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Runs after every page load, so the subtitle follows the title of the
                        // page currently shown.
                        ActionBar bar = getSupportActionBar();
                        if (bar != null) {
                            bar.setSubtitle(getWebView().getTitle());
                        }
                    }
                });

        getWebView().loadUrl(Uri.fromFile(new File(path)).toString());

        // Forces the options menu to be rebuilt now that previewPath holds the real path, so the
        // share intent points at this file.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.html_preview_activity, menu);

        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_share_data);
            if (menuItem != null) {
                MenuItem actionItem = menuItem;
                File file = new File(this.previewPath);
                Uri url = Uri.fromFile(file);
                ActionProvider action = MenuItemCompat.getActionProvider(actionItem);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The share intent is attached only when the menu item carries a
                // ShareActionProvider, and share history is kept in its own file.
                if (action instanceof ShareActionProvider) {
                    ((ShareActionProvider)action).setShareHistoryFileName("export_share_history.xml");
                    // The MIME type is guessed from the file name; when that yields null,
                    // text/html is assumed, and the file itself goes out as an EXTRA_STREAM URI.
                    String mime =  URLConnection.guessContentTypeFromName(file.getName());
                    if (mime == null)
                        mime = "text/html";
					((ShareActionProvider)action).setShareIntent(intent
                            .setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, url));
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public HtmlPreviewActivity() {
        super();
    }
}
