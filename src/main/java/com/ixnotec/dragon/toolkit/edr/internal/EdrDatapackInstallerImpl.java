/*
 * Copies datapack folders from the app's "edr/datapacks" asset directory into a writable install
 * directory and keeps them in step by comparing the text of each folder's version.txt. The
 * constructor checks the install path and the asset folder and sets the matching field to null
 * when a check fails; later methods treat a null field as "cannot operate" and return null or
 * false. The two listing queries run on the caller's thread. The need-check, install, remove and
 * sync requests are posted as Runnables to a private worker thread, and each result is handed to
 * the listener through _mainThreadHandler. An install copies into a "<name>_temp" folder first,
 * then deletes the old folder and renames the temp folder into its place.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixnotec.dragon.toolkit.edr.EdrDatapackInstaller;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EdrDatapackInstallerImpl extends EdrDatapackInstaller {
    /**
     * Relative to the asset root. Each direct subfolder that holds a version.txt counts as one
     * datapack.
     */
    private static final String                     DATAPACKS_ASSETS_RELATIVE_PATH  = "edr/datapacks";
    private static final String                     VERSION_FILE_NAME               = "version.txt";
    /**
     * Number of delete attempts made for each child entry in deleteFileOrDir before the whole
     * deletion is reported as failed.
     */
    private static final int                        MAX_DELETION_TRY_COUNT          = 3;


    private final Context                           _context;
    private final DatapackInstallerListener         _listener;
    /**
     * Null when there is no context or when the datapack asset folder is empty or cannot be
     * listed; every asset operation then returns null or false.
     */
    private AssetManager                            _assetManager                   = null;
    /**
     * Kept without trailing slashes so that "/" + name can be appended; null when it was not given
     * or is not an existing, writable directory.
     */
    private String                                  _installPath                    = null;
    /**
     * Every listener callback is posted through this handler rather than called directly from the
     * worker thread.
     */
    private final NMTHandler                        _mainThreadHandler              = Factory.createNMTHandler();
    private final WorkerThread                      _workerThread;
    /**
     * The handler of the worker thread created in the constructor; all four asynchronous requests
     * are posted here.
     */
    private final NMTHandler                        _workerThreadHandler;


    /**
     * The install path is normalized before it is checked, so "/data/dp//" is tested and stored as
     * "/data/dp".
     */
    public EdrDatapackInstallerImpl(Context context, String installPath, DatapackInstallerListener listener) {
        _context = context;
        _installPath = installPath;
        _listener = listener;

        if(_installPath != null) {
            _installPath = normalizePath(_installPath);

            File installFolder = new File(_installPath);
            if(!installFolder.exists() || !installFolder.isDirectory() || !installFolder.canWrite()) {
                Logger.error(this, "Invalid installation folder path for '" + _installPath + "'.");
                _installPath = null;
            }
        }

        if(_context != null) {
            _assetManager = context.getAssets();
            try {
                // Lists the asset folder once here only to validate it; getAssetDatapacks lists it
                // again on each call.
                String[] datapacks = _assetManager.list(DATAPACKS_ASSETS_RELATIVE_PATH);
                if(datapacks == null || datapacks.length == 0) {
                    Logger.error(this, "Expecting assets folder at '" + DATAPACKS_ASSETS_RELATIVE_PATH + "'.");
                    _assetManager = null;
                }
            } catch (IOException e) {
                _assetManager = null;
            }

            if(_assetManager == null) {
                Logger.error(this, "The assets folder '" + DATAPACKS_ASSETS_RELATIVE_PATH + "' doesn't exists.");
            }
        }
        // The worker thread is started here, and finalize stops it.
        _workerThread = Factory.createWorkerThread(EdrDatapackInstallerImpl.class.getName());
        _workerThread.start();
        _workerThreadHandler = _workerThread.getHandler();
    }


    @Override
    protected void finalize() {
        _workerThread.stop();
    }


    @Override
    public List<String> getAssetDatapacks() {
        if(_assetManager == null) {
            return null;
        }

        String[] datapacks = null;
        try {
            datapacks = _assetManager.list(DATAPACKS_ASSETS_RELATIVE_PATH);
        } catch (IOException e) {
            // Do nothing
        }

        if(datapacks == null) {
            Logger.error(this,
                    "Couldn't retrieve a file list from assets folder at path '" + DATAPACKS_ASSETS_RELATIVE_PATH + "'.");
            return null;
        }

        // Only folders containing a version file count as datapacks.
        ArrayList<String> validAssetDatapacks = new ArrayList<String>();
        for(String datapackName : datapacks) {
            String[] assetDatapackFiles = null;
            try {
                assetDatapackFiles = _assetManager.list(DATAPACKS_ASSETS_RELATIVE_PATH + "/" + datapackName);
            } catch (IOException e) {
                continue;
            }

            if(assetDatapackFiles.length > 0) {
                for(String assetDatapackFile : assetDatapackFiles) {
                    // The break stops at the first match, so each datapack name is added at most
                    // once.
                    if(assetDatapackFile.equals(VERSION_FILE_NAME)) {
                        validAssetDatapacks.add(datapackName);
                        break;
                    }
                }
            }
        }

        return validAssetDatapacks;
    }


    @Override
    public List<String> getInstalledDatapacks() {
        if(_installPath == null) {
            return null;
        }

        ArrayList<String> installedDPs = new ArrayList<String>();
        File installFolder = new File(_installPath);
        File[] files = installFolder.listFiles();
        for(File file : files) {
            File[] subFiles = file.listFiles();
            if(subFiles == null) {
                continue;
            }
            for(File subFile : subFiles) {
                if(subFile.getName().equals(VERSION_FILE_NAME)) {
                    installedDPs.add(file.getName());
                }
            }
        }

        return installedDPs;
    }


    @Override
    public void getDatapacksInstallNeeded() {
        // Returns at once; the list arrives later through the listener's datapacksInstallNeeded
        // callback.
        _workerThreadHandler.post(getDatapacksInstallNeededRunnable());
    }


    @Override
    public void installDatapacks(List<String> datapackNames) {
        // A null list is rejected right away on the caller's thread. The list itself is not
        // copied, so the worker reads it only when the task runs.
        Checker.checkArgForNull("datapackNames", datapackNames);

        _workerThreadHandler.post(getInstallDatapacksRunnable(datapackNames));
    }


    @Override
    public void removeInstalledDatapacks(List<String> datapackNames) {
        Checker.checkArgForNull("datapackNames", datapackNames);

        _workerThreadHandler.post(getRemoveInstalledDatapacksRunnable(datapackNames));
    }


    @Override
    public void syncAssetsAndInstalledDatapacks() {
        _workerThreadHandler.post(getsyncAssetsAndInstalledDatapacksRunnable());
    }


    /**
     * Only checks asset datapacks that already have a folder under the install path; sync adds the
     * ones that are missing separately. Versions must match exactly as strings, so an installed
     * "1.2\n" against an asset "1.2" counts as needed. An unreadable installed version also counts
     * as needed, while an unreadable asset version skips that datapack.
     */
    private List<String> getDatapacksInstallNeededImpl() {
        if(_assetManager == null || _installPath == null) {
            return null;
        }

        List<String> assetDatapacks = getAssetDatapacks();

        if(assetDatapacks == null) {
            return null;
        }

        ArrayList<String> datapacksInstallNeeded = new ArrayList<String>();
        for(String assetDatapack : assetDatapacks) {
            String installedDatapackPath = _installPath + "/" + assetDatapack;
            if(!(new File(installedDatapackPath)).exists()) {
                continue;
            }

            String installedVersion = getInstalledDatapackVersion(installedDatapackPath);

            String assetDatapackPath = DATAPACKS_ASSETS_RELATIVE_PATH + "/" + assetDatapack;
            String assetVersion = getAssetDatapackVersion(assetDatapackPath);
            if(assetVersion == null) {
                Logger.error(this, "Couldn't get the datapack version from '"+ VERSION_FILE_NAME
                        + "' for asset '" + assetDatapack + "'. Asset '" + assetDatapack + "' will not be installed.");
                continue;
            }

            if(installedVersion == null || !installedVersion.equals(assetVersion)) {
                datapacksInstallNeeded.add(assetDatapack);
            }
        }

        return datapacksInstallNeeded;
    }


    /**
     * Does the work on the worker thread and captures the result in a final local, so that the
     * posted callback can pass it to the listener.
     */
    private Runnable getDatapacksInstallNeededRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                final List<String> datapacksInstallNeeded = getDatapacksInstallNeededImpl();
                if(_listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _listener.datapacksInstallNeeded(datapacksInstallNeeded);
                        }
                    });
                }
            }
        };
    }


    /**
     * Each name goes through the same steps: delete any stale temp folder, copy the asset tree
     * into the temp folder, delete the existing folder, then rename. A failure at any step sets
     * the result to false and moves on to the next name, so datapacks installed earlier in the
     * loop stay installed. For example, "en" under "/data/dp" uses "/data/dp/en_temp" and then
     * "/data/dp/en".
     */
    private boolean installDatapacksImpl(List<String> datapackNames) {
        if(_assetManager == null || _installPath == null || datapackNames == null) {
            return false;
        }

        boolean success = true;
        for(String datapackToInstall : datapackNames) {
            String assetDatapack = DATAPACKS_ASSETS_RELATIVE_PATH + "/" + datapackToInstall;
            String tempPath = _installPath + "/" + datapackToInstall + "_temp";
            String finalPath = _installPath + "/" + datapackToInstall;


            File temp = new File(tempPath);
            // Clears a temp folder left by an earlier interrupted run, so new copies are not mixed
            // with old files.
            if(temp.exists()) {
                boolean tempFileDeleted = deleteFileOrDir(temp);
                if(!tempFileDeleted) {
                    success = false;
                    Logger.error(this, "Couldn't delete folder at path '" + temp + "'.");
                    continue;
                }
            }

            String[] assetDatapackFiles = null ;
            try {
                assetDatapackFiles = _assetManager.list(assetDatapack);
            } catch (IOException e) {
                // Do nothing
            }

            boolean copySuccess = true;
            if(assetDatapackFiles != null) {
                for(String assetDatapackFile : assetDatapackFiles) {
                    String tempFilePath = assetDatapack + "/" + assetDatapackFile;
                    // Each top-level entry is copied recursively, and the asset datapack path is
                    // passed along so that the destination can be worked out relative to it.
                    boolean copied = copyFileOrDir(_assetManager, assetDatapack, tempFilePath, tempPath);
                    if(!copied) {
                        copySuccess = false;

                        Logger.error(this, "Couldn't copy assets files from '" + assetDatapack + "' to '" + tempPath + "'.");
                        break;
                    }
                }
            } else {
                copySuccess = false;
            }

            // Removes the partial copy; in this case the previously installed folder has not been
            // touched yet.
            if(!copySuccess) {
                success = false;
                deleteFileOrDir(temp);
                continue;
            }

            File finalDest = new File(finalPath);
            // The old install is deleted only after a complete copy exists, so a failed copy
            // leaves the previous version in place.
            if(finalDest.exists()) {
                boolean finalFiledDeleted = deleteFileOrDir(finalDest);
                if(!finalFiledDeleted) {
                    success = false;
                    Logger.error(this, "Couldn't delete folder at path '" + finalPath + "'.");
                    continue;
                }
            }

            // The temp and final folders share the same parent, so the rename only moves the
            // folder within the install directory.
            boolean renamed =temp.renameTo(finalDest);
            if(!renamed) {
                success = false;
                Logger.error(this, "Couldn't rename folder at path '" + temp.getAbsolutePath()
                        + "' to '" + finalDest.getAbsolutePath() + "'.");
            }
        }

        return success;
    }


    private Runnable getInstallDatapacksRunnable(final List<String> datapackNames) {
        return new Runnable() {

            @Override
            public void run() {
                final boolean success = installDatapacksImpl(datapackNames);
                if(_listener != null) {
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            _listener.datapacksInstalled(success);
                        }
                    });
                }
            }
        };
    }


    /**
     * Keeps going after a failed deletion and reports false if any deletion failed. A name that
     * has no folder also counts as a failure, because File.delete returns false for a path that
     * does not exist.
     */
    private boolean removeInstalledDatapacksImpl(List<String> datapackNames) {
        if(_installPath == null || datapackNames == null) {
            return false;
        }

        boolean success = true;
        for(String datapackToRemove : datapackNames) {
            File installedDatapackFile = new File(_installPath + "/" + datapackToRemove);
            boolean deleted = deleteFileOrDir(installedDatapackFile);
            if(!deleted) {
                success = false;
                Logger.error(this, "Couldn't delete folder at path '" + installedDatapackFile + "'.");
            }
        }

        return success;
    }


    private Runnable getRemoveInstalledDatapacksRunnable(final List<String> datapackNames) {
        return new Runnable() {

            @Override
            public void run() {
                final boolean success = removeInstalledDatapacksImpl(datapackNames);
                if(_listener != null) {
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            _listener.datapacksRemoved(success);
                        }
                    });
                }
            }
        };
    }


    /**
     * Returns false if either listing or the need-check returns null. For example, with assets [a,
     * b], installed [b, c] and different versions of b, it removes [c] and installs [a, b]. The
     * result is false if the install failed; otherwise it is the result of the removal.
     */
    private boolean syncAssetsAndInstalledDatapacksImpl() {
        List<String> assetsDatapackFolder = getAssetDatapacks();
        if(assetsDatapackFolder == null) {
            return false;
        }
        List<String> installedDatapackFolder = getInstalledDatapacks();
        if(installedDatapackFolder == null) {
            return false;
        }

        List<String> datapacksInstallNeeded = getDatapacksInstallNeededImpl();
        if(datapacksInstallNeeded == null) {
            return false;
        }

        // Holds the installed datapacks that have no asset counterpart, which are the ones to
        // remove.
        ArrayList<String> datapacksInstallNeededClone = new ArrayList<String>();
        for(String datapack : installedDatapackFolder) {
            if(!assetsDatapackFolder.contains(datapack)) {
                datapacksInstallNeededClone.add(datapack);
            }
        }

        // Starts with the asset datapacks that are not installed; the outdated ones are appended
        // below.
        ArrayList<String> datapacksInstallAssetNeeded = new ArrayList<String>();
        for(String datapack : assetsDatapackFolder) {
            if(!installedDatapackFolder.contains(datapack)) {
                datapacksInstallAssetNeeded.add(datapack);
            }
        }

        for(String datapack : datapacksInstallNeeded) {
            datapacksInstallAssetNeeded.add(datapack);
        }

        // Removal runs before installation, and installation runs even if removal failed.
        boolean removeSuccess = removeInstalledDatapacksImpl(datapacksInstallNeededClone);
        // We always try to install asset datapacks.
        boolean installSuccess = installDatapacksImpl(datapacksInstallAssetNeeded);

        return (!installSuccess) ? false : removeSuccess;
    }


    private Runnable getsyncAssetsAndInstalledDatapacksRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                final boolean success = syncAssetsAndInstalledDatapacksImpl();
                if(_listener != null) {
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            _listener.datapacksSynced(success);
                        }
                    });
                }
            }
        };
    }


    /**
     * Reads the whole asset version.txt and decodes it with the platform default charset. It
     * returns null on any I/O error, including when the file is missing.
     */
    private String getAssetDatapackVersion(String datapackPath) {
        if(_assetManager == null) {
            return null;
        }

        InputStream is = null;
        OutputStream out = null;
        try {
            is = _assetManager.open(datapackPath + "/" + VERSION_FILE_NAME);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;

            while((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The finally block still closes both streams before this value reaches the caller.
            return out.toString();
        } catch (IOException e) {
            // Do nothing
        } finally {
            // Cleanup
            try {
                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        return null;
    }


    /**
     * A missing version.txt raises FileNotFoundException and gives null here, which the need-check
     * treats as needing a reinstall.
     */
    private String getInstalledDatapackVersion(String datapackPath) {
        if(_installPath == null) {
            return null;
        }

        InputStream is = null;
        OutputStream out = null;
        try {
            // Will throw a FileNotFoundException file doesn't exists
            is = new FileInputStream(datapackPath + "/" + VERSION_FILE_NAME);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;

            while((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (IOException e) {
            // Do nothing
        } finally {
            // Cleanup
            try {
                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }

        return null;
    }


    /**
     * Deletes depth-first, so a directory is emptied before it is deleted itself.
     */
    private static boolean deleteFileOrDir(File file) {
        if(file.isDirectory()) {
            // Each child gets up to MAX_DELETION_TRY_COUNT attempts; a retry on a directory lists
            // its children again.
            for(File f: file.listFiles()) {
                int tryCpt = 0;
                for(tryCpt = 1; tryCpt <= MAX_DELETION_TRY_COUNT; tryCpt++){
                    boolean deleted = deleteFileOrDir(f);
                    if(deleted) {
                        break;
                    }
                }
                // The counter ends at MAX_DELETION_TRY_COUNT + 1 only when every attempt failed. A
                // success on attempt 2 breaks out with a value of 2 and passes this check.
                if(tryCpt > MAX_DELETION_TRY_COUNT) {
                    return false;
                }
            }
        }
        return file.delete();
    }


    /**
     * Trims whitespace and strips trailing slashes, so " /data/dp// " becomes "/data/dp". A path
     * made only of slashes, such as "///", is returned as it is instead of becoming empty.
     */
    private static String normalizePath(String path) {
        if(path == null) {
            return null;
        }

        String normalizePath = path.trim();
        if(normalizePath.matches("^/+$")) {
            return normalizePath;
        }
        return normalizePath.replaceAll("/+$", "");
    }


    /**
     * AssetManager.list returns an empty array for a file, which is how files are told apart from
     * folders here. The destination is found by stripping the datapack prefix: path
     * "edr/datapacks/en/sub/a.bin" with prefix "edr/datapacks/en" and dest ".../en_temp" gives
     * ".../en_temp/sub/a.bin".
     */
    private static boolean copyFileOrDir(AssetManager assetManager, String assetDatapackPath, String path, String dest) {
        String[] assets = null;
        try {
            assets = assetManager.list(path);
        } catch (IOException e) {
            return false;
        }

        String destPath = dest + (path.replaceAll("^" + assetDatapackPath, ""));
        if (assets.length == 0) {
            boolean copied = copyFile(assetManager, path, destPath);
            if(!copied) {
                return false;
            }
        } else {
            // Normalized so that appending "/" + child does not produce double slashes.
            String fullPath = normalizePath(path);
            File newDir = new File(destPath);
            if (!newDir.exists()) {
                boolean mkDirs = newDir.mkdirs();
                if (!mkDirs) {
                    Logger.error(EdrDatapackInstallerImpl.class, "Couldn't create folder at path '" + destPath + "'.");
                    return false;
                }
            }

            for (int i = 0; i < assets.length; ++i) {
                // Children get their full asset path and the same destination root, so each level
                // works out its own destination by stripping the prefix again.
                boolean copied = copyFileOrDir(assetManager, assetDatapackPath, fullPath + "/" + assets[i], dest);
                if(!copied) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Creates any missing parent folders, then streams the asset in 1 KB chunks. On failure it
     * logs the reason and returns false, and a partly written file is not removed here.
     */
    private static boolean copyFile(AssetManager assetManager, String filename, String destPath) {
        InputStream in = null;
        OutputStream out = null;

        File destFile = new File(destPath);
        File parent = destFile.getParentFile();
        if(parent != null) {
            // mkdirs runs only when the parent is missing, and it must succeed before the output
            // file can be opened.
            if (!parent.exists() && !parent.mkdirs()) {
                Logger.error(EdrDatapackInstallerImpl.class,
                        "Couldn't create folder at path '" + parent.getAbsolutePath() + "'.");
                return false;
            }
        }

        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            int read = 0;

            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            return true;
        } catch (FileNotFoundException e) {
            String mess = e.getMessage();
            Logger.error(EdrDatapackInstallerImpl.class, "Couldn't open file for writing at path '" + destPath + "'. Reason: '" + mess + "'");
            return false;
        } catch (IOException e) {
            String mess = e.getMessage();
            Logger.error(EdrDatapackInstallerImpl.class, "Couldn't copy file from '" + filename + "' to '" + destPath + "'. Reason: '" + mess + "'");
            return false;
        } finally {
            // Cleanup
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
    }


}
