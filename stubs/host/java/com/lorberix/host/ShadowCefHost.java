// Stand-in for the native engine behind CefHost's natives: it prints what the browsers send and
// answers the viewport script.
package com.lorberix.host;

import com.lorberix.resa.cef.CefHost;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CefHost.class)
public class ShadowCefHost {
    @Implementation
    protected static String nativeViewportScript(String content) {
        // Builds the script in Java: it sets the page's viewport meta tag to the given content,
        // adding the tag to the head, or to the root element when there is no head.
        return "(function(){var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){m=document.createElement('meta');m.name='viewport';"
                + "(document.head||document.documentElement).appendChild(m);}"
                + "m.content=" + JSONObject.quote(content) + ";})();";
    }

    @Implementation
    protected static void nativePageEmit(int browserId, String json) {
        Engine.print("browser " + browserId + " event " + json);
    }

    @Implementation
    protected static void nativePageFocus(int browserId, boolean hasFocus) {
        Engine.print("browser " + browserId + " focus " + hasFocus);
    }

    @Implementation
    protected static void nativePageHide(int browserId, boolean hidden) {
        Engine.print("browser " + browserId + " hide " + hidden);
    }

    @Implementation
    protected static void nativeLoaded(int browserId, int status) {
        Engine.print("browser " + browserId + " loaded " + status);
    }

    @Implementation
    protected static void nativeRendererGone(int browserId) {
        Engine.print("browser " + browserId + " renderer gone");
    }
}
