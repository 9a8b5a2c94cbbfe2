/*
 * Diagnostic.checkInstallation takes a Bundle of engine names flagged as required. It returns true
 * here for seven engines that load, and false once "opus" is also required, so one missing engine
 * is enough to fail the check.
 */
package com.ixnotec.dragon.toolkit.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

    @Test
    public void installationHoldsEveryRequiredEngineThatLoaded() {
        Bundle requirement = new Bundle();
        // The seven engines that load in this environment, each flagged as required.
        for (String engine : new String[] {"elvis", "vocon", "nvsl", "vfa", "vex", "speex", "edr"}) {
            requirement.putBoolean(engine, true);
        }
        assertTrue(Diagnostic.checkInstallation(requirement));
        // no Opus library is installed here
        requirement.putBoolean("opus", true);
        assertFalse(Diagnostic.checkInstallation(requirement));
    }
}
