/*
 * Loads the provider's factory handler through the WebView package's own class loader. cast wraps
 * such handlers as boundary interfaces. The class also holds shared constants: zero-length arrays
 * and the app-wide proxy controller.
 */
package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Reaches the WebView provider's support-library glue and shares the empty map arrays. */
public abstract class ReflectionBridge {
    public static final int[] emptyHashes = new int[0];
    public static final Object[] emptyKeyValues = new Object[0];
    /** The app-wide proxy controller; its prefs caches the provider's controller. */
    public static final WebViewCompatFactory proxyController = new WebViewCompatFactory();

    /** The provider's factory handler, from the glue class that the WebView package ships. */
    public static InvocationHandler createHandler()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Passing false leaves the glue class uninitialized. A package without the class throws
        // ClassNotFoundException.
        Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                false, WebView.getWebViewClassLoader());
        // createWebViewProviderFactory is static, hence the null receiver.
        return (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    /**
     * Returns an object of the boundary interface whose calls go to the handler.
     */
    public static <T> T cast(Class<T> boundary, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundary, handler);
    }
}
