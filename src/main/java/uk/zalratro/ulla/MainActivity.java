/*
 * Hosts the JavaScript app in one activity by naming the root component React Native should
 * render.
 */
package uk.zalratro.ulla;

import com.facebook.react.ReactActivity;

/**
 * The React Native activity. Both services' notifications open it.
 */
public class MainActivity extends ReactActivity {
    /**
     * Name of the component registered in JavaScript; it renders the app.
     */
    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
