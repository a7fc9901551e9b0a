/*
 * Creates a Lottie animation view inside the media plugin's context and forwards setup and
 * playback calls to it, so callers only ever hold a plain ImageView. getLottieAnimationView has to
 * run first. Each other method checks the view with instanceof and does nothing when it gets null
 * or a different ImageView type, and null is what callers get when the plugin package is not
 * found.
 */
package com.m4399.gamecenter.plugin.media.manager;

import android.content.Context;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.m4399.plugin.PluginManager;
import com.m4399.plugin.PluginPackage;

public class LottieAnimationManager {
    public static ImageView getLottieAnimationView(Context context) {
        ImageView lottieAnimationView = null;
        // The plugin package is looked up by its package name. When it is absent the method
        // returns null, and every setter below becomes a no-op for that null.
        PluginPackage plugin = PluginManager.getInstance().getPluginPackage("com.m4399.gamecenter.plugin.media");
        if (plugin != null) {
            plugin.setPluginAssetManager(context.getAssets());
            lottieAnimationView = new LottieAnimationView(plugin.getPluginContext());
        }
        return lottieAnimationView;
    }

    public static void setImageAssetsFolder(ImageView lottieAnimationView, String imageAssetsFolder) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).setImageAssetsFolder(imageAssetsFolder);
        }
    }

    public static void setAnimation(ImageView lottieAnimationView, String jsonFileName) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).setAnimation(jsonFileName);
        }
    }

    /**
     * Lottie's loop takes a primitive boolean and setScale a primitive float, so a null Boolean
     * here, or a null Float in setScale, throws when it is unboxed.
     */
    public static void setLoop(ImageView lottieAnimationView, Boolean loop) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).loop(loop);
        }
    }

    public static void setScale(ImageView lottieAnimationView, Float scale) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).setScale(scale);
        }
    }

    public static void playAnimation(ImageView lottieAnimationView) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).playAnimation();
        }
    }

    public static void resumeAnimation(ImageView lottieAnimationView) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).resumeAnimation();
        }
    }

    public static void pauseAnimation(ImageView lottieAnimationView) {
        if (lottieAnimationView instanceof LottieAnimationView) {
            ((LottieAnimationView) lottieAnimationView).pauseAnimation();
        }
    }
}
