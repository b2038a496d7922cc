/*
 * Colors both system bars dark and keeps the root view's content clear of the bars, cutouts and
 * keyboard; it is called once from onCreate after setContentView.
 */
package org.fentevo.runtime;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Dark system bars and inset padding for the root view. */
final class WindowLayout {
    private WindowLayout(){}

    static void apply(Activity activity, View root) {
        activity.getWindow().setStatusBarColor(Color.rgb(24, 24, 24));
        activity.getWindow().setNavigationBarColor(Color.rgb(24, 24, 24));
        // On Android 11 and later the window draws edge to edge. The listener re-pads root
        // whenever the insets change, and because the keyboard is included, the bottom edge rises
        // above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
                Insets systemInsets = insets.getInsets(mask);
                view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                return insets;
            });
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            // Clearing both light-appearance flags keeps the bar icons light against the dark
            // bars.
            if (controller != null) controller.setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            // Older versions rely on fitsSystemWindows for the padding instead.
            root.setFitsSystemWindows(true);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
