/*
 * Connects one tab's WebView to the main activity. Geolocation and other permission requests are
 * refused, and progress and title updates reach the toolbar only when this tab is the current one.
 * Fullscreen views are laid over the whole window. The fullscreen view and callback fields live on
 * the activity, so while one view is shown another request is turned away.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class BrowserChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final TabState tab;

    public BrowserChromeClient(MainActivity activity, TabState tabState) {
        this.activity = activity;
        this.tab = tabState;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Both flags are false: the origin is denied and the answer is not retained, so the prompt
        // comes back the next time.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        permissionRequest.deny();
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // A second request while one view is shown is refused at once.
        if (activity.fullscreenView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        // Kept so onHideCustomView can remove this view, and Back can tell the page it ended.
        activity.fullscreenView = view;
        activity.fullscreenCallback = customViewCallback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        if (tab == activity.currentTab) {
            activity.loadProgress.setProgress(progress);
            // The bar shows while loading and hides at 100, so a value of 40 shows it and 100
            // hides it.
            activity.loadProgress.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        tab.title = title;
        if (tab == activity.currentTab) {
            activity.updateToolbar();
        }
    }

    @Override
    public final void onHideCustomView() {
        if (activity.fullscreenView != null) {
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(activity.fullscreenView);
        }
        // Cleared even when nothing was shown, so the next onShowCustomView request is accepted.
        activity.fullscreenView = null;
    }
}
