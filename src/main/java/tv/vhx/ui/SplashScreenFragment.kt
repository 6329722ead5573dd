package tv.vhx.ui

import androidx.fragment.app.Fragment
import tv.vhx.R

/** The launch screen, shown over everything until popped. */
class SplashScreenFragment : Fragment(R.layout.fragment_splash_screen)
