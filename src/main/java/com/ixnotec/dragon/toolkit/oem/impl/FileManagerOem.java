/*
 * Extends the base file manager so that lookups also search zip archives mounted as expansion
 * files. Mounted archives live in _expansions in insertion order. findFiles, exists and
 * getAssetFile walk them from the last mounted to the first, so a later archive wins, and then
 * fall back to the base class. Mounting checks the storage and the parent directory, then opens
 * the zip, and records it only when every step reports OK. getFileJni tries real files before
 * assets, so an archive only serves files that are absent from those paths.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.ixnotec.dragon.toolkit.file.FileJni;
import com.ixnotec.dragon.toolkit.file.FileZip;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class FileManagerOem extends FileManager {
    /**
     * Keys are the exact path strings given to mountExpansionFile. Putting an already mounted path
     * again replaces its entry but keeps its original position, so a remount does not raise its
     * search priority.
     */
    private final LinkedHashMap<String, ExpansionFile> _expansions = new LinkedHashMap<String, ExpansionFile>();

    public FileManagerOem(NMTContext context, String filesDir, String appDirName, String assetExtension) {
        this(context, filesDir, appDirName, assetExtension, null);
    }

    public FileManagerOem(NMTContext context, String filesDir, String appDirName) {
        this(context, filesDir, appDirName, null, null);
    }

    public FileManagerOem(NMTContext context, String assetExtension) {
        this(context, null, null, assetExtension, null);
    }

    public FileManagerOem(NMTContext context, String filesDir, String appDirName, String assetExtension, String appFilesDirName) {
        super(context, filesDir, appDirName, assetExtension, appFilesDirName);
    }

    /**
     * Returns null when nothing matches. With openOptions 0 it tries the external path, then the
     * internal path, then an asset. With any other value only the internal path is tried, so
     * read-only assets are never opened that way. The asset step uses the override below, so
     * mounted archives come before the APK assets.
     */
    FileJni getFileJni(String fileName, int openOptions) {
        // Create a read/write Jni File if file is present on the filesystem.
        File internalFile = null;
        if ((openOptions == 0)
                && ((internalFile = getRealFile(_externalFilePath, fileName, 0)) != null)) {
            return new FileJni(internalFile);
        }
        internalFile = getRealFile(_internalFilePath, fileName, openOptions);
        if (internalFile != null) {
            return new FileJni(internalFile);
        }

        // Else - create a read only Jni File from the APK asset file.
        AssetFileDescriptor assetFD = null;
        NMTAssetFileDescriptor assetFile = null;
        if ((openOptions == 0)
                && ((assetFile = getAssetFile(fileName, _assetExt)) != null)) {
            assetFD = (AssetFileDescriptor) assetFile.getNativeDescriptor();
        }
        if (assetFD != null) {
            return new FileJni(assetFD);
        }

        return null;
    }

    /**
     * Reports whether fileName could be mounted without recording it. The storage check runs
     * first, and only if it passes is the zip opened to read its status; the FileZip is then
     * dropped.
     */
    @Override
    public ExpansionStatus getExpansionFileStatus(String fileName) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        ExpansionStatus es = checkExpansionStorage(fileName);
        if (es == ExpansionStatus.OK) {
            es = mountExpansionFileInternal(fileName).second;
        }
        return es;
    }

    @Override
    public ExpansionStatus mountExpansionFile(String filePath) {
        return mountExpansionFile(filePath, "");
    }

    /**
     * Joins with the platform separator, so "/data/exp" and "main.zip" become
     * "/data/exp/main.zip".
     */
    @Override
    public ExpansionStatus mountExpansionFile(String path, String fileName, String subPath) {
        Checker.checkArgForNull("path", path);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        StringBuilder sb = new StringBuilder(path);
        sb.append(File.separator);
        sb.append(fileName);
        return mountExpansionFile(sb.toString(), subPath);
    }

    @Override
    public ExpansionStatus mountExpansionFile(String filePath, String subPath) {
        Checker.checkStringArgForNullOrEmpty("fileName", filePath);
        Checker.checkArgForNull("subPath", subPath);
        ExpansionStatus es = ExpansionStatus.OK;

        es = checkExpansionStorage(filePath);

        FileZip fileZip = null;
        if (es == ExpansionStatus.OK) {
            Pair<FileZip, ExpansionStatus> rc = mountExpansionFileInternal(filePath);
            fileZip = rc.first;
            es = rc.second;
        }

        // A failed mount leaves no entry, so a recorded archive always carries the zip that opened
        // successfully.
        if (es == ExpansionStatus.OK) {
            _expansions.put(filePath, new ExpansionFile(fileZip, subPath));
        }
        return es;
    }

    @Override
    public void unmountExpansionFile(String path, String fileName) {
        Checker.checkArgForNull("path", path);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        StringBuilder sb = new StringBuilder(path);
        sb.append(File.separator);
        sb.append(fileName);
        unmountExpansionFile(sb.toString());
    }

    @Override
    public void unmountExpansionFile(String filePath) {
        Checker.checkStringArgForNullOrEmpty("fileName", filePath);
        // Removal needs the exact key used when mounting. A path that differs only in form is not
        // found and just logs a warning.
        if (_expansions.remove(filePath) == null) {
            Logger.warn(this, "Unable to unmount " + filePath);
        }
    }

    /**
     * Gathers the names the filter accepts from every mounted archive, newest first, then appends
     * the base class results. Returns null instead of an empty array when nothing matches. The
     * filter receives a null directory, so it must decide on the name alone. A name present in
     * several sources is listed once per source.
     */
    @Override
    protected String[] findFiles(FilenameFilter fileNameFilter) {
        List<String> fileList = new ArrayList<String>();

        ArrayList<ExpansionFile> list = new ArrayList<ExpansionFile>();
        for (String ext : _expansions.keySet()) {
            list.add(_expansions.get(ext));
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).fileZip != null) {
                // A sub-path "maps" gives the prefix "maps/". Entries are fetched for that prefix
                // and it is removed from each name, so "maps/a.bin" is reported as "a.bin".
                String subPath = list.get(i).subPath.length() > 0 ? list.get(i).subPath + File.separator : "";
                FileZip.ZipEntryRO[] files = list.get(i).fileZip.getEntriesAt(subPath);
                if (files != null) {
                    for (FileZip.ZipEntryRO file : files) {
                        String fileName = file.mFileName.replace(subPath, "");
                        if (fileNameFilter.accept(null, fileName)) {
                            fileList.add(fileName);
                        }
                    }
                }
            }
        }

        if (super.findFiles(fileNameFilter) != null)
            fileList.addAll(Arrays.asList(super.findFiles(fileNameFilter)));

        String[] files = null;

        if (fileList.size() > 0) {
            files = new String[fileList.size()];
            fileList.toArray(files);
        }
        else {
            Logger.debug(this, "No file matches \"" + fileNameFilter.toString() + "\" pattern.");
        }

        return files;
    }

    /**
     * Checks the archives newest first for an exact entry, then the base class. A path may include
     * or omit the sub-path: with sub-path "maps", both "a.bin" and "maps/a.bin" reduce to
     * "maps/a.bin" before comparing.
     */
    @Override
    public boolean exists(String path) {
        ArrayList<ExpansionFile> list = new ArrayList<ExpansionFile>();
        for (String ext : _expansions.keySet()) {
            list.add(_expansions.get(ext));
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).fileZip != null) {
                FileZip.ZipEntryRO[] files = list
                        .get(i).fileZip.getEntriesAt(list.get(i).subPath.length() > 0 ? list.get(i).subPath + File.separator : "");
                String subPath = list.get(i).subPath.length() > 0 ? list.get(i).subPath + File.separator : "";
                for (int j = 0; files != null && j < files.length; j++) {
                    if (files[j].mFileName.equals(subPath + path.replace(subPath, ""))) {
                        return true;
                    }
                }
            }
        }
        return super.exists(path);
    }

    /**
     * Returns the first archive hit, newest archive first, using the same prefix handling as
     * exists. assetExtension is used only by the base lookup, which runs when no archive holds the
     * file.
     */
    @Override
    protected NMTAssetFileDescriptor getAssetFile(String fileName, String assetExtension) {
        ArrayList<ExpansionFile> list = new ArrayList<ExpansionFile>();
        for (String ext : _expansions.keySet()) {
            list.add(_expansions.get(ext));
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).fileZip != null) {
                String subPath = list.get(i).subPath.length() > 0 ? list.get(i).subPath + File.separator : "";
                String relativeName = fileName.replace(subPath, "");
                AssetFileDescriptor afd = list.get(i).fileZip
                        .getAssetFileDescriptor(subPath + relativeName);

                if (afd != null) {
                    Logger.debug(this, "Found asset file (in expansion file) " + fileName);
                    return (new AssetFileDescriptorOem(afd));
                }
            }
        }

        return super.getAssetFile(fileName, assetExtension);
    }

    /**
     * Returns SDCARD_ERROR when the path contains the external storage root and that storage is
     * not mounted. Otherwise it returns OK if the parent directory exists, else DIR_NOT_FOUND. A
     * bare name such as "main.zip" has no parent and gets DIR_NOT_FOUND.
     */
    private static ExpansionStatus checkExpansionStorage(String filePath) {
        ExpansionStatus es = ExpansionStatus.UNKNOWN_ERROR;
        if (filePath.contains(Environment.getExternalStorageDirectory().getPath())) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                es = ExpansionStatus.SDCARD_ERROR;
                return es;
            }
        }

        File dir = new File(filePath).getParentFile();

        if ((dir != null) && dir.exists()) {
            es = ExpansionStatus.OK;
        }
        else {
            es = ExpansionStatus.DIR_NOT_FOUND;
        }

        return es;
    }

    /**
     * The zip is set only after FileZip opens successfully. So FILE_NOT_FOUND for a path that is
     * not a regular file and FILE_CORRUPTED for a failed open both come with a null zip.
     */
    private static Pair<FileZip, ExpansionStatus> mountExpansionFileInternal(String filePath) {
        FileZip fileZip = null;
        ExpansionStatus es = ExpansionStatus.UNKNOWN_ERROR;
        try {
            File file = new File(filePath);
            if (file.isFile()) {
                fileZip = new FileZip(filePath);
                es = ExpansionStatus.OK;
            }
            else {
                es = ExpansionStatus.FILE_NOT_FOUND;
            }
        }
        catch (Exception e) {
            Logger.warn(FileManager.class, "Unable to parse expansion files.");
            es = ExpansionStatus.FILE_CORRUPTED;
        }

        return (new Pair<FileZip, ExpansionStatus>(fileZip, es));
    }

    private class ExpansionFile {
        final FileZip fileZip;
        final String subPath;

        ExpansionFile(FileZip fileZip, String subPath) {
            this.fileZip = fileZip;
            this.subPath = subPath;
        }
    }
}
