/*
 * Resolves file names against up to three roots (an external directory, an internal app-files
 * directory and a read-only asset folder) and lets callers read, write, find, size, rename and
 * delete files by a relative name. A null root disables that source, and each method checks its
 * root before using it. Reads try external, then internal, then assets; every write, rename,
 * delete and directory operation touches only the internal root. Asset names are listed once in
 * the constructor and kept with their extension, while callers name assets without it, so lookups
 * append the extension and searches strip it. Expansion-file handling is left to subclasses
 * through the abstract methods at the end.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A FileManager provides an abstract file system to read external files and
 * assets. The list of assets is read once when the file manager is created,
 * so later changes to the asset folder are not seen.
 */
public abstract class FileManager {

    // Assets and files
    private final NMTContext _context;
    /**
     * Sorted asset names found at construction, each still ending in _assetExt; it is only filled
     * when _assetPath is non-null.
     */
    private final TreeSet<String> _assets;
    private final String _assetPath;
    protected final String _assetExt;

    /**
     * Null means no external root; otherwise an absolute directory taken either from the context
     * or as given.
     */
    protected final String _externalFilePath;
    protected final String _internalFilePath;

    /**
     * Modes for getRealFile: read returns null for a missing file, write creates it.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_WRITE = 1;

    protected FileManager(final NMTContext context, final String assetExt, final String assetPath,
            final String internalPath, final String externalPath) {
        Checker.checkArgForNull("context", context);
        Checker.checkArgsForNull("assetExt, assetPath, internalFilePath and externalFilePath", assetExt, assetPath,
                internalPath, externalPath);
        // Stores the application-level context, not the one passed in, so the manager keeps only
        // that wider context.
        _context = context.getAppContext();
        // A null extension becomes "", which every asset name ends with, so then all listed assets
        // are kept and nothing is stripped from names.
        _assetExt = (assetExt == null ? "" : assetExt);
        _assetPath = assetPath;
        _assets = new TreeSet<String>();

        // Initialize
        if (internalPath == null) {
            _internalFilePath = null;
        }
        else if (internalPath.length() == 0) {
            // An empty internal path means the app files directory itself; a non-empty one is a
            // subfolder of it, e.g. "cache" gives filesDir + "/cache".
            _internalFilePath = _context.getFilesDir().toString();
        }
        else {
            _internalFilePath = _context.getFilesDir() + File.separator + internalPath;
        }

        if (externalPath == null) {
            _externalFilePath = null;
        }
        else if (externalPath.length() == 0) {
            _externalFilePath = _context.getExternalStorageDirectory().toString();
        }
        else {
            // A non-empty external path is used exactly as given, not joined to the storage
            // directory as the internal path is.
            _externalFilePath = externalPath;
        }

        if (assetPath != null) {
            // List all the files under the asset dir with given extension
            String[] list = _context.listAssets(assetPath);
            for (String str : list) {
                // Filters the listing by suffix, e.g. with ".bin" the entries "map.bin" and
                // "map.txt" keep only "map.bin".
                if (str.endsWith(_assetExt)) {
                    _assets.add(str);
                }
            }
        }
    }

    /**
     * Combines the same five fields that equals compares, leaving out the context, so equal
     * managers get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + (_assetExt == null ? 0 : _assetExt.hashCode());
        result = prime * result + (_assetPath == null ? 0 : _assetPath.hashCode());
        result = prime * result + (_assets == null ? 0 : _assets.hashCode());
        result = prime * result + (_externalFilePath == null ? 0 : _externalFilePath.hashCode());
        result = prime * result + (_internalFilePath == null ? 0 : _internalFilePath.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileManager other = (FileManager) obj;
        if (_assetExt == null) {
            if (other._assetExt != null)
                return false;
        }
        else if (!_assetExt.equals(other._assetExt))
            return false;
        if (_assetPath == null) {
            if (other._assetPath != null)
                return false;
        }
        else if (!_assetPath.equals(other._assetPath))
            return false;
        if (_assets == null) {
            if (other._assets != null)
                return false;
        }
        else if (!_assets.equals(other._assets))
            return false;
        if (_externalFilePath == null) {
            if (other._externalFilePath != null)
                return false;
        }
        else if (!_externalFilePath.equals(other._externalFilePath))
            return false;
        if (_internalFilePath == null) {
            if (other._internalFilePath != null)
                return false;
        }
        else if (!_internalFilePath.equals(other._internalFilePath))
            return false;
        return true;
    }

    // //////////////////////////////
    // Files loading
    // //////////////////////////////

    /**
     * @see FileInputStream
     */
    public FileOutputStream openFileForWriting(final String pathName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", pathName);

        final File file = new File(_internalFilePath, pathName);

        if (ensureDirectory(file.getParentFile())) {
            try {
                return new FileOutputStream(file);
            }
            catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file " + pathName);
            }
        }

        return null;
    }

    /**
     * Same as openFileForWriting but returns a character writer, which uses the platform default
     * charset.
     */
    public FileWriter openFileForWritingChar(final String pathName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", pathName);

        final File file = new File(_internalFilePath, pathName);

        if (ensureDirectory(file.getParentFile())) {
            try {
                return new FileWriter(file);
            }
            catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file " + pathName);
            }
        }

        return null;
    }

    /**
     * Creates an empty file under the internal root and returns its absolute path; returns null if
     * the file already exists, because createNewFile then reports false.
     */
    public String getAbsFilePathForWriting(String pathName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", pathName);

        final File file = new File(_internalFilePath, pathName);
        if (ensureDirectory(file.getParentFile())) {
            try {
                if (file.createNewFile())
                    return file.getAbsolutePath();
            }
            catch (Exception e) {
                Logger.error(this, "Unable to create file: " + pathName + " for writing");
            }
        }

        return null;
    }

    /**
     * Opens an asset or a file for reading.
     * In general for files, external directory is searched first,
     * then internal directory.
     *
     * @param pathName    the file path name (no prefix)
     * @return            the input stream opened to the file
     * @see FileOutputStream
     */
    public FileInputStream openFileForReading(final String pathName) {
        // A file found on disk always wins over an asset of the same name, so the asset is only
        // looked up when neither root holds the file.
        Checker.checkArgForNull("fileName", pathName);

        File file = null;

        // search the external dir first
        if (_externalFilePath != null) {
            final File extFile = new File(_externalFilePath, pathName);

            if (extFile.exists()) {
                file = extFile;
            }
        }

        if (_internalFilePath != null && file == null) {
            // search in the internal dir next
            File intFile = new File(_internalFilePath, pathName);

            if (intFile.exists()) {
                file = intFile;
            }
        }

        // Note we should not get an asset file when we have a file previously found
        NMTAssetFileDescriptor asset = null;
        if (file == null) {
        	// Asset lookup appends _assetExt, so a call with "map" finds the asset "map.bin" when
        	// the extension is ".bin".
        	asset = getAssetFile(pathName, _assetExt ); 
        }

        // Now read from the file
        if (file != null || asset != null) {
            try {
                // Exactly one of file and asset is non-null here; an exception while opening is
                // logged and turns into a null return.
                return (file != null) ? new FileInputStream(file) : asset.createInputStream();
            }
            catch (Exception e) {
                Logger.error(this, "Unable to open input stream for file " + pathName);
            }
        }

        return null;
    }

    /**
     * Gets the absolute path of a file for reading. The external directory
     * is searched first, then the internal directory; assets are not searched.
     * 
     * @param pathName the file name
     * @return If the file is found return the absolute path as a string,
     * 		   else null.
     * 
     */
    public String getAbsFilePathForReading(String pathName) {
        Checker.checkArgForNull("fileName", pathName);

        File file = null;

        // search the external dir first
        if (_externalFilePath != null) {
            final File extFile = new File(_externalFilePath, pathName);

            if (extFile.exists()) {
                file = extFile;
            }
        }

        if (_internalFilePath != null && file == null) {
            // search in the internal dir next
            File intFile = new File(_internalFilePath, pathName);

            if (intFile.exists()) {
                file = intFile;
            }
        }

        return (file != null) ? file.getAbsolutePath() : null;
    }

    /**
     * Matches any file whose name contains the text anywhere; toString supplies the text to the
     * "no file matches" debug message.
     */
    public String[] findFiles(final String pattern) {
        return findFiles(new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                return fileName.contains(pattern);
            }
            
            @Override
            public String toString() {
            	return pattern;
            }
        });
    }

    /**
     * Uses matches(), so the regular expression must cover the whole name, not just a part of it.
     */
    public String[] findFiles(final Pattern pattern) {
        return findFiles(new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                return pattern.matcher(fileName).matches();
            }
            
            @Override
            public String toString() {
            	return pattern.pattern();
            }
        });
    }

    /**
     * Collects matches from assets, then the internal root, then the external root, without
     * removing duplicate names found in more than one source. Returns null, not an empty array,
     * when nothing matches or an exception occurs.
     */
    protected String[] findFiles(final FilenameFilter fileNameFilter){
        String[] files = null;
        try{
            ArrayList<String> fileList = new ArrayList<String>();

            if(_assetPath != null){
                for(String asset : _assets){
                    //asset names come with the ext, so we remove it now
                    String assetFileName =
                            asset.substring(0, ((asset.endsWith(_assetExt)) ?
                                                   asset.length() - _assetExt.length() :
                                                   asset.length()));

                    // Assets have no directory on disk, so the filter receives null as its dir
                    // argument.
                    if(fileNameFilter.accept(null, assetFileName)){
                        fileList.add(assetFileName);
                    }
                }
            }

            if(_internalFilePath != null){
                // File.list returns null when the root is not a readable directory, which the null
                // check below turns into no matches.
                String[] internalFiles = new File(_internalFilePath).list(fileNameFilter);
                if(internalFiles != null){
                    for(String file:internalFiles){
                        fileList.add(file);
                    }
                }
            }

            if(_externalFilePath != null){
                String[] externalFiles = new File(_externalFilePath).list(fileNameFilter);
                if(externalFiles != null){
                    for(String file:externalFiles){
                        fileList.add(file);
                    }
                }
            }

            if(fileList.size() > 0){
                files = new String[fileList.size()];
                fileList.toArray(files);
            }
            else{
                Logger.debug(this, "No file matches \"" +
                fileNameFilter.toString() + "\" pattern.");
            }
        }
        catch(Exception e){
            Logger.error(this, "Error while searching for files with a pattern.", e);
        }

        return files;
    }

    /**
     * Checks assets first, then internal, then external; the order only matters for speed since
     * any hit returns true.
     */
    public boolean exists(final String pathName) {
        if(_assetPath != null && _assets.contains(pathName + _assetExt)) {
            return true;
        }

        if(_internalFilePath != null){
            File intFile = new File(_internalFilePath, pathName);
            if(intFile.exists()) {
                return true;
            }
        }

        if(_externalFilePath != null){
            File extFile = new File(_externalFilePath, pathName);
            if(extFile.exists()){
                return true;
            }
        }

        return false;
    }

    /**
     * Only files under the internal root can be renamed; the result is File.renameTo's success
     * flag.
     */
    public boolean rename(final String oldName, final String newName) {
        if (_internalFilePath != null) {
            final File file = new File(_internalFilePath, oldName);

            return file.renameTo(new File(_internalFilePath, newName));
        }
        else {
            Logger.warn(this, "Unable to rename file " + oldName + " to " + newName);

            return false;
        }
    }

    public boolean delete(final String pathName) {
        if (_internalFilePath != null) {
            final File file = new File(_internalFilePath, pathName);

            return file.delete();
        }
        else {
            Logger.warn(this, "Unable to delete file " + pathName);

            return false;
        }
    }

    public boolean createDir(String dirPathName) {
        if (_internalFilePath != null) {
            final File dir = new File(_internalFilePath, dirPathName);

            return ensureDirectory(dir);
        }
        else {
            Logger.warn(this, "Unable to create directory " + dirPathName);

            return false;
        }
    }

    public boolean deleteDir(String dirPathName){
        if(_internalFilePath != null){
            final File dir = new File(_internalFilePath, dirPathName);

            return deleteDir(dir);
        }
        else{
            Logger.warn(this, "Unable to delete directory " + dirPathName);
            return false;
        }
    }

    /**
     * Deletes depth first, emptying each subdirectory before removing it, and stops at the first
     * failure, so a failed call can leave the tree partly deleted. Returns false when the target
     * does not exist.
     */
    private boolean deleteDir(final File targetDir){
        boolean result = true;

        if(!targetDir.exists()){
            return false;
        }

        //Make sure we try to delete everything inside the dir and
        //its subdirectories.
        if(targetDir.isDirectory()){
            File[] children = targetDir.listFiles();

            for(File child:children){
                if(child.isDirectory()){
                    result = deleteDir(child);
                }
                else{
                    result = child.delete();
                }

                if(!result){
                    //Let it go, we failed to delete the target dir,
                    //there is no point of continuing.
                    return result;
                }
            }
        }
        return targetDir.delete();
    }

    /**
     * Searches in the same order as openFileForReading and returns -1 when no source holds the
     * name; an asset's size is its declared length.
     */
    public int getSize(final String pathName) {
        if (_externalFilePath != null) {
            final File extFile = new File(_externalFilePath, pathName);

            if (extFile.exists()) {
                return (int) extFile.length();
            }
        }
        if (_internalFilePath != null) {
            final File intFile = new File(_internalFilePath, pathName);

            if (intFile.exists()) {
                return (int) intFile.length();
            }
        }

        final NMTAssetFileDescriptor file = getAssetFile(pathName, _assetExt);

        if (file != null) {
            return (int) file.getDeclaredLength();
        }

        return -1;
    }

    /**
     * Only names listed at construction are opened, e.g. asset path "data", name "map" and
     * extension ".bin" open "data/map.bin". An empty asset path opens the name at the asset root
     * without a separator.
     */
    protected NMTAssetFileDescriptor getAssetFile(final String pathName, String fileExt) {
        if (_assetPath != null) {
            final String assetPathName = pathName + fileExt;

            if (_assets.contains(assetPathName)) {
            	final String assetFilePath = (_assetPath.length() == 0) ? assetPathName : _assetPath + File.separator
                        + assetPathName;
                final NMTAssetFileDescriptor fd = _context.openFd(assetFilePath);

                if (fd != null) {
                    Logger.debug(this, "Found asset file " + assetPathName);
                }
                else {
                    Logger.error(this, "Unexpected error opening asset file " + assetPathName);
                }

                return fd;
            }
            else {
                Logger.debug(this, "Asset file " + pathName + " not found");
            }
        }

        return null;
    }

    /**
     * Resolves pathName under the given root; in write mode a missing file is created empty, after
     * making sure the root itself exists. Only filePath is created, not folders inside pathName,
     * and the boolean from createNewFile is not checked.
     */
    protected File getRealFile(final String filePath, final String pathName, final int mode) {
        if (filePath != null) {
            final File file = new File(filePath, pathName);

            if (!file.exists()) {
                if (mode == MODE_WRITE) {
                    // Create the parent directory if necessary, then the file
                    try {
                        if (!ensureDirectory(new File(filePath))) {
                            Logger.warn(this, "Target folder: " + filePath
                                    + " is not a directory.  Cannot create " + pathName);
                            return null;
                        }

                        file.createNewFile();
                    }
                    catch (IOException e) {
                        Logger.error(this, "File " + filePath + File.separator + pathName + " could not be created: "
                                + e);
                        return null;
                    }
                }
                else {
                    Logger.debug(this, "File " + pathName + " not found");

                    return null;
                }
            }

            Logger.debug(this, "Found file " + filePath + File.separator + pathName);

            return file;
        }

        return null;
    }

    /**
     * Makes sure that a directory is created along with all its parent
     * directories. It won't report an error if the directory already exists.
     * 
     * @param dir The directory to create
     * @return True if successful
     */
    protected boolean ensureDirectory(final File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            // Easy way out
            return true;
        }

        final File parent = dir.getParentFile();

        if (parent == null) {
            // Should not be possible (except for root dir "/")
            return false;
        }

        if (!parent.isDirectory() && !ensureDirectory(parent)) {
            // Could not create the parent!
            return false;
        }

        return dir.mkdir();
    }

    // //////////////////////////////
    // Expansion File Handling
    // //////////////////////////////

    public enum ExpansionStatus {
        OK,

        FILE_NOT_FOUND,

        DIR_NOT_FOUND,

        FILE_CORRUPTED,

        SDCARD_ERROR,

        UNPACKING_ERROR,

        UNKNOWN_ERROR
    }

    /**
     * Gets the status of an expansion file.
     *
     * @param permutation The permutation associated with the resource to be
     * retrieved
     *
     * @return The status of the expansion file.
     */
    public abstract ExpansionStatus getExpansionFileStatus(String permutation);

    /**
     * Mounts a main expansion file.
     * 
     * @param mainVersion The version of the main expansion file.
     * 
     * @return The status of the expansion file.
     */
    public abstract ExpansionStatus mountExpansionFile(String mainVersion);

    /**
     * Mounts a main and a patch expansion file.
     * 
     * @param mainVersion The version of the main expansion file.
     * 
     * @param patchVersion The version of the patch expansion file.
     * 
     * @return The status of the expansion files.
     */
    public abstract ExpansionStatus mountExpansionFile(String mainVersion, String patchVersion);

    @Deprecated
    public abstract ExpansionStatus mountExpansionFile(String packageName, String mainVersion, String patchVersion);

    public abstract void unmountExpansionFile(String mainVersion);

    @Deprecated
    public abstract void unmountExpansionFile(String packageName, String mainVersion);
}
