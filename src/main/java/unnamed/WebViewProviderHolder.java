/*
 * Chooses the WebView provider once, when the class loads. It uses a boundary proxy over the
 * support library when those classes exist, and falls back to FallbackProvider when a class is
 * missing.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderHolder {
    public static final WebViewProviderFactory webViewFactory;

    static {
        WebViewProviderFactory factory;
        try {
            InvocationHandler handlerAndReflectorProxy = ReflectionBridge.createHandler();
            factory = new WebViewCompatFactory(ReflectionBridge.cast(WebViewProviderFactoryBoundaryInterface.class, handlerAndReflectorProxy));
        } catch (ClassNotFoundException unused) {
            factory = new FallbackProvider();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any other reflection failure stops class initialization instead of falling back.
            throw new RuntimeException(e);
        }
        webViewFactory = factory;
    }
}
