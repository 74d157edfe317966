// Part of Android's part under Robolectric: the window's insets show the soft keyboard while the
// input method shows it (Robolectric's insets never do).
package com.lorberix.host;

import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WindowInsets.class)
public class ShadowImeInsets {
    @RealObject
    private WindowInsets real;

    @Implementation
    protected boolean isVisible(int typeMask) {
        if (typeMask == WindowInsets.Type.ime()) {
            InputMethodManager imm = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
            return ((ShadowInputMethodManager) Shadow.extract(imm)).isSoftInputVisible();
        }
        return Shadow.directlyOn(real, WindowInsets.class, "isVisible", ClassParameter.from(int.class, typeMask));
    }
}
