package core.app;

import android.app.Application;

/**
 * The application base that BaseApplication extends: a plain android.app.Application.
 */
public class CoreApplication extends Application {
}
