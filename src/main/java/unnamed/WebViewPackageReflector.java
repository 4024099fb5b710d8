/*
 * Calls WebViewFactory.getLoadedPackageInfo, a static method, by reflection and casts its result.
 * Any reflective failure reaches the caller as one of the declared exceptions.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

/** Asks the framework for the loaded WebView package where no public call exists (below API 26). */
public abstract class WebViewPackageReflector {
    public static PackageInfo getCurrentPackageReflective()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory")
                .getMethod("getLoadedPackageInfo").invoke(null);
    }
}
