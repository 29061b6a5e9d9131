package com.solrabex.zenratro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.BackendServer;

/**
 * The program's start: with the backend stand-in running and its address saved, the launcher
 * activity routes a new user to the login screen. Also the README's start command
 * (mvn test -Dtest=StartProgramTest), which saves a picture of that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest extends AppTestBase {

    @Test
    public void startReachesTheLoginScreen() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            Launcher.saveServer(server.baseUrl());
            Activity splash = Launcher.launch();
            assertTrue(splash instanceof SplashActivity);
            Activity login = Launcher.next();
            assertTrue(login instanceof LoginActivity);
            File picture = Launcher.screenshot(login, "start");
            System.out.println("The start reached " + login.getClass().getSimpleName() + "; screen saved to " + picture);
        } finally {
            server.stop();
        }
    }
}
