/*
 * Robolectric smoke tests: each starts a home activity (phone or TV) against the local API that
 * ApiStandIn starts, then checks that its first fragment is attached once the main looper has run
 * dry.
 */
package tv.vhx

import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.home.TvHomeActivity

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun startApi() {
        ApiStandIn.start()
    }

    @Test
    fun phoneAppStartsWithItsTabBar() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs work posted during setup, such as fragment transactions, before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment)
    }

    @Test
    fun tvAppStartsWithItsContent() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.contentFragment)
    }
}
