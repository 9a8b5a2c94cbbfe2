package com.ixnotec.dragon.toolkit.edr;

import android.content.Context;

import com.ixnotec.dragon.toolkit.edr.internal.EdrDatapackInstallerImpl;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * Handle the work of managing datapacks used by EDR.
 * Datapacks can be installed manually, be added as project assets, or be downloaded from a server to be installed.
 * 
 * 
 * This class should typically be used in conjunction with Cloud Datapack Manager to provide access to and installation 
 * of datapacks from the cloud.
 *
 * This datapack installer can also be used to manage datapacks that are customized for this application. To enable that,
 * simply keep any (encrypted or plain text) customized datapacks for use in application in a separate folder (normally the assets).
 * The install operation will take care of installing all required datapacks that are locally available, or need to be downloaded
 * from the cloud.
 */
public abstract class EdrDatapackInstaller {
    /**
     * Throws through Checker when any argument is null, before an installer is constructed.
     */
    public static EdrDatapackInstaller createDatapackInstaller(Context appContext, String targetInstallPath, DatapackInstallerListener listener) {
        Checker.checkArgForNull("context", appContext);
        Checker.checkArgForNull("installPath", targetInstallPath);
        Checker.checkArgForNull("listener", listener);
        return new EdrDatapackInstallerImpl(appContext, targetInstallPath, listener);
    }

    /**
     * Listens to the results of the install process.
     */
    public interface DatapackInstallerListener {
        /**
         * Called when this instance obtained the list of install required for listed datapacks to be available.
         * This might be called without install being needed, i.e. if all datapacks are available locally.
         *
         * @param datapacksInstallRequired the list of datapacks reference that need to be available for
         *                                 this application
         */
        void datapacksInstallNeeded(List<String> datapacksInstallRequired);

        /**
         * Indicates that the install request on all datapacks is completed.
         *
         * @param succeeded a boolean indicating whether "all" datapacks were successfully installed or not
         */
        void datapacksInstalled(boolean succeeded);

        /**
         * Indicates that a sync on all datapacks is completed; that is the local install virtual file system
         * (all datapacks locally available) is the same as requested by the application.
         *
         * @param succeeded a boolean indicating whether all datapacks are synced or not
         */
        void datapacksSynced(boolean succeeded);

        /**
         * Indicates that the removal of all required datapacks is completed. Note that if some datapacks
         * can't be found locally, they will be ignored (without failing removal of others). If no datapacks
         * are removed, false is returned.
         *
         * @param succeeded a boolean indicating whether some datapack were removed or not
         */
        void datapacksRemoved(boolean succeeded);
    }

    /**
     * Obtains the datapack refs from the assets to be synched with the cloud server.
     */
    public abstract List<String> getAssetDatapacks();

    /**
     * Obtains the datapack refs from the Cloud server to be synched with. This might be a long operation if
     * it needs to obtain the list from the server. Occurs on a background thread. Calls back the
     * listener.
     */
    public abstract void getDatapacksInstallNeeded();

    /**
     * Install the list requested of datapacks (if they are locally available, and if Cloud datapacks are
     * enabled, from the Cloud). Note that this will update any previously datapacks request with this
     * instance. Install is done on a background thread, and results are returned in listener.
     */
    public abstract void installDatapacks(List<String> requestedDatapacks);

    /**
     * Remove datapacks specified in the list that are installed in local install folder. Results are
     * returned in the listener.
     */
    public abstract void removeInstalledDatapacks(List<String> datapacksToRemoveList);

    /**
     * Ensure that the datapacks provided in the asset folder as the same version as the datapacks used in
     * application installed folder. It will overwrite installed datapacks if the same datapacks provided
     * in assets is newer.
     */
    public abstract void syncAssetsAndInstalledDatapacks();

    /**
     * Returns current locally available list of installed datapacks. Might be empty or not have all
     * datapacks required for any of the languages.
     *
     * @return list of all installed datapack refs
     */
    public abstract List<String> getInstalledDatapacks();
}
