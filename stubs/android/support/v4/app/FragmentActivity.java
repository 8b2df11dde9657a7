/*
 * Stand-in for the support library's FragmentActivity (not served by the registries here): only
 * the custom non-configuration instance hook that the app overrides.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Unlike the library, this keeps no fragment state across the change.
        return onRetainCustomNonConfigurationInstance();
    }
}
