// Part of the web renderer stand-in (the host): a web view takes the size its layout gives it,
// as it does on a device (Robolectric's web view measures and frames nothing).
package com.lorberix.host;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    @RealObject
    private WebView real;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) throws ReflectiveOperationException {
        Method measured = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
        measured.setAccessible(true);
        measured.invoke(real, View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        return (boolean) MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
                .findSpecial(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class,
                        int.class, int.class), WebView.class)
                .invoke(real, left, top, right, bottom);
    }
}
