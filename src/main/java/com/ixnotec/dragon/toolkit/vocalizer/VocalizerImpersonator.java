/*
 * Runs VocalizerBase on a NativeVocalizerImpersonator. When the caller supplies no worker handler,
 * it creates a fresh one through Factory.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

public class VocalizerImpersonator extends VocalizerBase
{
    public VocalizerImpersonator(NMTHandler workerThreadHandler)
    {
        super(new NativeVocalizerImpersonator(), workerThreadHandler);
    }

    @Override
    protected NMTHandler getWorkerThreadHandler()
    {
        return Factory.createNMTHandler();
    }
}
