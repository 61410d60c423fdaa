// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static final Application application = new Application();

    private ApplicationManager() {
    }

    public static Application getApplication() {
        return application;
    }
}
