package com.velvaro.app;

import com.velvaro.stubs.LendingServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner that first starts the stand-in lending server once per JVM and points
 * BackOffice's lending.service.url setting at it, before any App is created.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppTestRunner.class) {
            if (System.getProperty("lending.service.url") == null)
                System.setProperty("lending.service.url", LendingServer.start(0));
        }
    }
}
