package it.pelsarex.mint.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubs.server.SstStandInServer;

/**
 * Starts the SST stand-in on its shipped data (or another data folder) and points the app at it
 * with the sst.server setting, for one test.
 */
public class StandInRule extends ExternalResource {
    private final File mDataDir;
    private SstStandInServer mServer;

    public StandInRule() {
        this(new File("stubs/server/data"));
    }

    public StandInRule(File dataDir) {
        mDataDir = dataDir;
    }

    @Override
    protected void before() throws Throwable {
        // The property is set only after start, so it carries the address of the running server.
        mServer = new SstStandInServer(mDataDir, 0);
        mServer.start();
        System.setProperty("sst.server", mServer.getBaseUrl());
    }

    @Override
    protected void after() {
        mServer.stop();
        // Cleared so that a later test without this rule does not reach a stopped server.
        System.clearProperty("sst.server");
    }

    public SstStandInServer getServer() {
        return mServer;
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on; fails after
     * 20 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, because background threads run in real time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle() runs what background threads have posted to the main thread. The sleep gives
            // those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored. The loop still ends only on the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
    }
}
