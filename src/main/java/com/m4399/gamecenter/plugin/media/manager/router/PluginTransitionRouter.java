/*
 * Extends the plugin router so that open always hands its superclass a Bundle, and picks the
 * activity transition animations from that Bundle. overridePendingTransition reads the enter and
 * exit animation names from two bundle keys. It falls back to the push-left defaults when the
 * bundle is null or a value is empty. It then resolves the names to anim resource ids and applies
 * them to the activity.
 */
package com.m4399.gamecenter.plugin.media.manager.router;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m4399.framework.BaseApplication;
import com.m4399.plugin.router.PluginRouter;
import com.m4399.plugin.utils.ResourceUtils;

public class PluginTransitionRouter extends PluginRouter {
    @Override
    public void open(Context aContext, String aPackageName, String aClassName, Bundle aBundle, boolean isStartForResult, int requestCode, Object[] aLibraries, int... aLauncherModes) {
        // A null Bundle becomes an empty one, so the superclass never receives null extras.
        aBundle = (aBundle == null ? new Bundle() : aBundle);
        super.open(aContext, aPackageName, aClassName, aBundle, isStartForResult, requestCode, aLibraries, aLauncherModes);
    }

    protected void overridePendingTransition(Activity ctx, Bundle bundle){
        // With a null activity there is nothing to animate, so no resources are looked up.
        if(ctx != null){
            String enterName = "m4399_navigtor_push_left_in";
            String exitName = "m4399_navigtor_push_left_out";
            if(bundle != null){
                enterName = bundle.getString("bundle_key_open_enter_anim");
                exitName = bundle.getString("bundle_key_open_exit_anim");
                // Each name falls back on its own, so a custom enter animation can pair with the
                // default exit one.
                if(TextUtils.isEmpty(enterName)){
                    enterName = "m4399_navigtor_push_left_in";
                }
                if(TextUtils.isEmpty(exitName)){
                    exitName = "m4399_navigtor_push_left_out";
                }
            }
            // Names are resolved against the application's resources, not the activity's.
            int exit = ResourceUtils.getIdentifier(BaseApplication.getApplication(), exitName, "anim");
            int enter = ResourceUtils.getIdentifier(BaseApplication.getApplication(), enterName, "anim");
            ctx.overridePendingTransition(enter, exit);
        }
    }
}
