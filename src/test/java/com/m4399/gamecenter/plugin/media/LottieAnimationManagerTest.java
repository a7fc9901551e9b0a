package com.m4399.gamecenter.plugin.media;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.m4399.gamecenter.plugin.media.manager.LottieAnimationManager;
import com.m4399.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LottieAnimationManagerTest {

    @Test
    public void helpersDriveTheLottieViewOfTheLoadedPlugin() throws Exception {
        PluginHostExample.loadPlugin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = LottieAnimationManager.getLottieAnimationView(activity);
        LottieAnimationView lottie = (LottieAnimationView) view;
        LottieAnimationManager.setImageAssetsFolder(view, "lottie/images/");
        LottieAnimationManager.setAnimation(view, "lottie/dot.json");
        for (int i = 0; i < 200 && lottie.getComposition() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(20, lottie.getComposition().getBounds().width());
        assertEquals("lottie/images/", lottie.getImageAssetsFolder());
        LottieAnimationManager.setLoop(view, true);
        // Robolectric replaces ValueAnimator.INFINITE with a finite count; not looping is 0.
        assertNotEquals(0, lottie.getRepeatCount());
        LottieAnimationManager.setScale(view, 2f);
        assertEquals(2f, lottie.getScale(), 0f);
        LottieAnimationManager.playAnimation(view);
        assertTrue(lottie.isAnimating());
        LottieAnimationManager.pauseAnimation(view);
        assertFalse(lottie.isAnimating());
        LottieAnimationManager.resumeAnimation(view);
        assertTrue(lottie.isAnimating());

        ImageView plain = new ImageView(activity);
        LottieAnimationManager.setScale(plain, 2f);
        LottieAnimationManager.playAnimation(null);
        assertEquals(1f, plain.getScaleX(), 0f);
        PluginManager.getInstance().unloadPlugin(PluginHostExample.MEDIA_PACKAGE);
        assertNull(LottieAnimationManager.getLottieAnimationView(activity));
    }
}
