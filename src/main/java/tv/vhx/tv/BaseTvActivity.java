package tv.vhx.tv;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tv.vhx.R;

/**
 * Base of the TV activities: sets the layout given by {@link #getLayoutContentId()} and shows the
 * fragment from {@link #instantiateContentFragment()} in the layout's {@code container}.
 * <p>
 * The activity theme is a leanback one; the Material theme's attributes are added to it where it
 * has none, so the app's Material / AppCompat views and dialogs also work on TV.
 * <p>
 * Written in Java so that {@link #dispatchKeyEvent(KeyEvent)} can declare a nullable event, the
 * form the TV activities override.
 */
public abstract class BaseTvActivity extends FragmentActivity {

    @Nullable
    private Fragment contentFragment;

    /** The fragment shown in {@code container} when the activity was created; null when there is none. */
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
        getTheme().applyStyle(R.style.Theme_MaterialComponents_NoActionBar, false);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutContentId());
        contentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (contentFragment == null) {
            contentFragment = instantiateContentFragment();
            if (contentFragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, contentFragment).commit();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(@Nullable KeyEvent event) {
        return event != null && super.dispatchKeyEvent(event);
    }
}
