/*
 * Wraps the inflated splash layout, whose root must be a FrameLayout, and holds four of its child
 * views found once by id in the constructor. Instances come only from inflate, and callers attach
 * getRoot to a window themselves. Each view field is null if the layout lacks that id.
 */
package solsalor.aloraplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import solsalor.aloraplus.R;

public final class SplashBinding {
    private final FrameLayout rootView;

    public final View blueView;
    public final ImageView homeHealthSoftwareLogo;
    public final ImageView solsalorLogo;
    public final ImageView plusLogo;

    private SplashBinding(FrameLayout rootView) {
        this.rootView = rootView;
        blueView = rootView.findViewById(R.id.blue_view);
        homeHealthSoftwareLogo = rootView.findViewById(R.id.home_health_software_logo);
        solsalorLogo = rootView.findViewById(R.id.solsalor_logo);
        plusLogo = rootView.findViewById(R.id.plus_logo);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SplashBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and attachToRoot false, so the returned root is not yet
        // attached. The cast throws ClassCastException if the layout's root is any other view
        // type.
        return new SplashBinding((FrameLayout) inflater.inflate(R.layout.splash, null, false));
    }
}
