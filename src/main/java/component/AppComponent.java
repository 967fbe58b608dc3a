/*
 * Holds the Application it was created with.
 */
package component;

import android.app.Application;

/** The application's dependency graph, built once, off the main thread, on first use. */
public class AppComponent {

    public final Application application;

    public AppComponent(Application application) {
        this.application = application;
    }
}
