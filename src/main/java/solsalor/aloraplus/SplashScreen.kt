/*
 * Splash activity that plays a one-off intro animation and then opens Main. onCreate inflates the
 * layout binding, and onResume builds and starts the animation from it. When the whole set ends,
 * the listener launches Main. Every pause finishes this activity, so it never stays on the back
 * stack and never launches Main after the user has left.
 */
package solsalor.aloraplus

import solsalor.aloraplus.databinding.SplashBinding
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Covers the deprecated defaultDisplay and getMetrics calls used to read the screen size.
 */
@Suppress("DEPRECATION")
class SplashScreen : Activity() {
    private lateinit var binding: SplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()
        displayAnimation()
    }

    /**
     * Finishing here removes the splash once Main covers it. It also ends the splash if the user
     * leaves mid-animation.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    private fun displayAnimation() {

        val metrics = DisplayMetrics() // This block of code is
        val wManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager // used to check the
        wManager.defaultDisplay.getMetrics(metrics) // screen-width of
        var width = metrics.widthPixels // the device
        var height = metrics.heightPixels
        var logoWidth = binding.solsalorLogo.layoutParams.width
        var plusWidth = binding.plusLogo.layoutParams.width


        val blueSlideUp = ObjectAnimator.ofFloat(binding.blueView, "translationY", height
            .toFloat(), 0f)
        blueSlideUp.duration = 1500
        val blueFadeIn = ObjectAnimator.ofFloat(binding.blueView, "alpha", 0f, 1f)
        blueFadeIn.duration = 1600
        val splashFadeOut = ObjectAnimator.ofFloat(binding.homeHealthSoftwareLogo, "alpha", 1f,
            0f)
        splashFadeOut.duration = 1400
        // The target x is centred with integer division: a width of 1080 and a logoWidth of 400
        // give (1080-400)/2 = 340.
        val logoSlideIn = ObjectAnimator.ofFloat(binding.solsalorLogo, "translationX", width
            .toFloat(), ((width - logoWidth)/2).toFloat())
        logoSlideIn.duration = 700
        val splashSlideOut = ObjectAnimator.ofFloat(binding.homeHealthSoftwareLogo,
            "translationX", width.toFloat(), ((width - logoWidth)/2).toFloat())
        splashSlideOut.duration = 900
        val plusRise = ObjectAnimator.ofFloat(binding.plusLogo, "translationY",
            height.toFloat(), (height/2).toFloat())
        plusRise.duration = 1700
        // This zero-duration jump places the plus just right of the logo's centred x before
        // anything else moves.
        val slidePlusReset = ObjectAnimator.ofFloat(binding.plusLogo, "translationX",
            (width.toFloat()), ((width - logoWidth)/2 + (plusWidth).toFloat()))
        slidePlusReset.duration = 0

        var animatorListener = object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // If onPause has already finished this activity, the animation ending must not
                // reopen the app.
                if (isFinishing) return
                val intent = Intent(this@SplashScreen, Main::class.java)
                this@SplashScreen.startActivity(intent)

            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        }
        val animatorSet = AnimatorSet()
        animatorSet.addListener(animatorListener)
        // The chained animators start together only after slidePlusReset ends. The set ends at
        // 1700 ms, when plusRise, the longest one, finishes.
        animatorSet.play(blueFadeIn).with(blueSlideUp).with(logoSlideIn).
        with(splashSlideOut).with(splashFadeOut).with(plusRise).after(slidePlusReset)
        animatorSet.start()
    }
}
