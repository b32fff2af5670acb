/*
 * Sets up React Native for the whole process. One host object holds the package list, the
 * JavaScript entry module and the build flags, and both the bridge path and the new-architecture
 * path read from it. onCreate must load the native libraries before anything touches React Native
 * code. It then loads the new-architecture entry points only when the build turned them on.
 */
package uk.zalratro.ulla;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: loads React Native's native code and registers AudioPackage, so JavaScript
 * reaches PlaybackModule and RecordingModule.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Built once per application and shared, so getReactHost wraps this same host and its package
     * list rather than a second copy.
     */
    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AudioPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return BuildConfig.IS_HERMES_ENABLED;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * The new architecture runs without the bridge and reaches the packages through this host.
     */
    @Override
    public ReactHost getReactHost() {
        return DefaultReactHost.getDefaultReactHost(getApplicationContext(), reactNativeHost);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            // A failed native-library load is fatal; it is rethrown unchecked because onCreate
            // cannot declare IOException.
            throw new RuntimeException(e);
        }
        // Comes after SoLoader.init, which must be ready before the native entry points load.
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            DefaultNewArchitectureEntryPoint.load();
        }
    }
}
