/*
 * Static factory methods that hand callers the API types (handlers, contexts, worker threads, HTTP
 * helpers, device info and file managers) while building the matching OEM implementation classes,
 * so callers depend only on the API types. Every method just forwards its arguments to a
 * constructor or factory of the implementation class and returns the result unchanged.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;
import com.ixnotec.dragon.toolkit.oem.impl.DeviceInfoOem;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.dragon.toolkit.oem.impl.HttpUtilOem;
import com.ixnotec.dragon.toolkit.oem.impl.WorkerThreadOem;

public class Factory {

    public static NMTHandler createNMTHandler() {
        return new HandlerOem();
    }

    public static NMTHandler createNMTHandler(Object region) {
        return new HandlerOem(region);
    }

    public static NMTContext createNMTContext(Object context) {
        return new ContextOem(context);
    }

    public static WorkerThread createWorkerThread() {
        return new WorkerThreadOem();
    }

    public static WorkerThread createWorkerThread(String regionThreadName) {
        return new WorkerThreadOem(regionThreadName);
    }

    public static HttpUtil createHttpUtil(boolean enableSelfSignedCert, String certSummary, String certData, NMTContext context) {
        return new HttpUtilOem(enableSelfSignedCert, certSummary, certData, context);
    }

    /**
     * Unlike the other methods this one calls a static method of DeviceInfoOem instead of a
     * constructor, so whether each call yields a new object is decided there.
     */
    public static DeviceInfo getDeviceInfo(NMTContext context) {
        return DeviceInfoOem.getDeviceInfoOem(context);
    }

    /**
     * The file manager overloads differ only in how many of the asset, internal and external paths
     * they pass on; any defaults for the omitted ones are chosen by the FileManagerOem
     * constructors.
     */
    public static FileManager createFileManager(NMTContext context, String assetExt, String internalPath) {
        return new FileManagerOem(context, assetExt, internalPath);
    }

    public static FileManager createFileManager(NMTContext context, String assetExt) {
        return new FileManagerOem(context, assetExt);
    }

    public static FileManager createFileManager(NMTContext context, String assetExt, String assetPath, String internalPath) {
        return new FileManagerOem(context, assetExt, assetPath, internalPath);
    }

    public static FileManager createFileManager(NMTContext context, String assetExt, String assetPath, String internalPath, String externalPath) {
        return new FileManagerOem(context, assetExt, assetPath, internalPath, externalPath);
    }
}
