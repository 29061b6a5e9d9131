package com.solrabex.zenratro;

import org.junit.After;
import org.junit.Before;

import server.BackendServer;

/** A test of the program with the backend stand-in running and its address saved as the app's server. */
public abstract class ServerTestBase extends AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        Launcher.saveServer(server.baseUrl());
    }

    @After
    public void stopServer() {
        waitFor(Launcher::requestsAnswered); // this test's replies reach this test, not the next
        server.stop();
    }
}
