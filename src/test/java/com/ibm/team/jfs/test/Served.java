package com.ibm.team.jfs.test;

import com.ibm.team.repository.service.launcher.Launcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the launcher for a test class.
 */
public abstract class Served {

    private static Launcher launcher;

    @BeforeClass
    public static void startLauncher() throws Exception {
        launcher = new Launcher();
        launcher.start();
    }

    @AfterClass
    public static void stopLauncher() {
        launcher.stop();
    }
}
