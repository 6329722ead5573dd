/*
 * Base for TV activities. Subclasses supply a layout and, optionally, a content fragment for
 * R.id.container. onCreate adds Material attributes to the theme, sets the layout and reuses a
 * fragment already in the container, otherwise adding a new one. Null key events are reported as
 * not handled.
 */
package tv.vhx.tv;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tv.vhx.R;

/** Shows the content fragment in {@code container}; Java, so dispatchKeyEvent can take a nullable event. */
public abstract class BaseTvActivity extends FragmentActivity {

    @Nullable
    private Fragment contentFragment;

    @Nullable
    public Fragment getContentFragment() {
        return contentFragment;
    }

    @Nullable
    public abstract Fragment instantiateContentFragment();

    @LayoutRes
    public abstract int getLayoutContentId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Material views need Material attributes in the leanback theme.
        getTheme().applyStyle(R.style.Theme_MaterialComponents_NoActionBar, false);
        // The style goes on before super.onCreate and setContentView, so inflated views see it.
        // force false keeps attributes the theme already sets.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutContentId());
        // After recreation the fragment manager has restored the fragment, so looking it up avoids
        // adding a second one.
        contentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // A null from instantiateContentFragment leaves the container empty.
        if (contentFragment == null && (contentFragment = instantiateContentFragment()) != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, contentFragment).commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(@Nullable KeyEvent event) {
        // A null event returns false without reaching the superclass.
        return event != null && super.dispatchKeyEvent(event);
    }
}
