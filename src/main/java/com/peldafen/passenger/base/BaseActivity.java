/*
 * Base activity that ties each screen to the Backend for its lifetime and logs app activation to
 * Facebook in onResume and onPause. It owns a lazily created manager for blocking progress
 * overlays, keyed by string ids. finish() closes any open overlay first, and a finishing activity
 * gets a stub manager that does nothing, so no new overlay opens on a closing screen.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    private LoaderViewManager mLoaderViewManager;

    public ArrayList animlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unbind in onDestroy; a subclass that skips either super call leaves the
        // binding unbalanced.
        Backend.getDefault().bind(this);

        // Fragment animation ids in the order enter, exit, back-stack enter, back-stack exit.
        animlist = new ArrayList<>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);

    }

    @Override
    protected void onDestroy() {
        Backend.getDefault().unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a connection that is still being set up as online; no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public ILoaderViewManager getLoaderView() {
        // Checked before creating the manager, so a finishing activity never builds a real one.
        if (isFinishing()) {
            return LoaderViewManager.STUB;
        }
        if (mLoaderViewManager == null) {
            mLoaderViewManager = new LoaderViewManager(this);
        }
        return mLoaderViewManager;
    }

    @Override
    public void finish() {
        // Called before super.finish(), while isFinishing() is still false, so this reaches the
        // real manager and dismisses its overlays.
        getLoaderView().hideAll();
        super.finish();
    }

    public interface ILoaderViewManager {
        void show(String loaderId, String title);
        void hide(String loaderId);
        boolean isShowing(String loaderId);
        void hideAll();
    }

    public GoogleApiClient getGoogleApiClient() {
        return null;
    }

    public static class LoaderViewManager implements ILoaderViewManager {
        /**
         * No-op manager returned to finishing activities; isShowing always reports false.
         */
        static ILoaderViewManager STUB = new ILoaderViewManager() {
            @Override
            public void show(String loaderId, String title) { }
            @Override
            public void hide(String loaderId) { }
            @Override
            public boolean isShowing(String loaderId) {
                return false;
            }
            @Override
            public void hideAll() { }
        };

        private final BaseActivity activity;

        /**
         * Open overlays paired with their loader ids; show() keeps at most one entry per id.
         */
        ArrayList<Pair<String, com.kaopiz.kprogresshud.KProgressHUD>> loaders = new ArrayList<>();

        protected int windowColor = Integer.MIN_VALUE;

        LoaderViewManager(BaseActivity activity) {
            this.activity = activity;
            TypedValue outValue = new TypedValue();
            this.activity.getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
            windowColor = activity.getResources().getColor(R.color.black);
            // Keeps the RGB of the black color and sets alpha to 0xD0. Example: 0xFF000000 becomes
            // 0xD0000000, about 82% opaque.
            windowColor = (windowColor & 0x00FFFFFF) | 0xD0000000 ;
        }

        public int getWindowColor() {
            return windowColor;
        }

        @Override
        public void show(String loaderId, String title) {
            // Closing any overlay with the same id first stops two overlays from stacking under
            // one id.
            hide(loaderId);

            com.kaopiz.kprogresshud.KProgressHUD builder = com.kaopiz.kprogresshud.KProgressHUD.create(activity)
                    .setStyle(com.kaopiz.kprogresshud.KProgressHUD.Style.SPIN_INDETERMINATE);
            if (title != null) {
                builder.setLabel(title);
            }
            builder.setCancellable(false)
                    .setAnimationSpeed(1)
                    .setWindowColor(windowColor)
                    .setDimAmount(0.5f);
            com.kaopiz.kprogresshud.KProgressHUD hud = builder.show();
            loaders.add(new Pair<>(loaderId, hud));
        }

        @Override
        public boolean isShowing(String loaderId) {
            for (Pair<String, com.kaopiz.kprogresshud.KProgressHUD> pair : loaders) {
                if (pair.first.equals(loaderId)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void hideAll() {
            for (Pair<String, com.kaopiz.kprogresshud.KProgressHUD> pair : loaders) {
                pair.second.dismiss();
            }
            loaders.clear();
        }

        @Override
        public void hide(String loaderId) {
            Pair<String, com.kaopiz.kprogresshud.KProgressHUD> dismissed = null;
            for (Pair<String, com.kaopiz.kprogresshud.KProgressHUD> pair : loaders) {
                if (pair.first.equals(loaderId)) {
                    pair.second.dismiss();
                    dismissed = pair;
                    break;
                }
            }
            // The pair is removed after the loop, since removing from the list during the for-each
            // would throw ConcurrentModificationException.
            if (dismissed != null) {
                loaders.remove(dismissed);
            }
        }
    }

}
