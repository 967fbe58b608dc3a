package app.core;

import component.AppComponent;

import host.HostContract;

/**
 * Application-level host contract exposing the shared AppComponent, an app tag and a readiness
 * hook.
 */
public interface AppHost extends HostContract.Provider {
    AppComponent getComponent();
    String getAppTag();
    void onHostReady();

}
