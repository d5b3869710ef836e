package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * An unreachable server gives the service-unavailable text. BackOffice reads its URL once
 * per class loader, so this class gets a sandbox of its own (the extra instrumented package is
 * only there to make its configuration differ) and its runner points the setting at a closed port
 * while each test runs.
 */
@RunWith(UnreachableServiceTest.Runner.class)
@Config(instrumentedPackages = "com.velvaro.unreachable")
public class UnreachableServiceTest extends AppTest {

    public static class Runner extends AppTestRunner {
        private String saved;

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            saved = System.getProperty("lending.service.url");
            System.setProperty("lending.service.url", "http://127.0.0.1:1/");
            super.beforeTest(sandbox, method, bootstrapped);
        }

        @Override
        protected void finallyAfterTest(FrameworkMethod method) {
            super.finallyAfterTest(method);
            System.setProperty("lending.service.url", saved);
        }
    }

    @Test
    public void mainShowsServiceUnavailableWhenTheServerCannotBeReached() {
        Main main = start(Main.class, new Intent());
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_service_unavailable), shadowOf(warning).getMessage().toString());
    }
}
