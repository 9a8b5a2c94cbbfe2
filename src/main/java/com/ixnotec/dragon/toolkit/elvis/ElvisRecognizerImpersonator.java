/*
 * Builds a recognizer on ElvisRecognizerBase, backed by a NativeElvisImpersonator instead of the
 * native engine, so it can run in unit tests.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

final class ElvisRecognizerImpersonator extends ElvisRecognizerBase {

    public ElvisRecognizerImpersonator() {
        super(new NativeElvisImpersonator(), null);
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // The worker handler comes from the Factory, since this class has no constructor that
        // takes one from the caller.
        return Factory.createNMTHandler();
    }
    
}
