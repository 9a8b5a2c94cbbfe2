/*
 * Adapts an NMTContext into an Android Context so one object can be handed to both NMT components
 * and Android APIs. The constructor takes the Android context out of the NMTContext's native
 * context and uses it twice: as the ContextWrapper base and as a private field. The NMT interface
 * methods go to the wrapped NMTContext. The Android Context methods go to that Android context.
 * Context methods not overridden here still reach the same Android context through
 * ContextWrapper's base. Instances are built through Factory2.createNMTContextAndroid, since the
 * constructor is package-private.
 */
package com.ixnotec.dragon.toolkit.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android Context that forwards NMT calls to the wrapped NMTContext and
 * Android calls to that context's native Context.
 */
public class NMTContextAndroid extends ContextWrapper implements NMTContext {

    /**
     * The native context must be an android.content.Context, or the cast throws ClassCastException
     * before any field is set. getNativeContext is called once for the superclass and once for the
     * field, so the base and the field match only if both calls return the same object.
     */
    NMTContextAndroid(NMTContext context){
        super((Context)context.getNativeContext());
        _nmtContext = context;
        _context = (Context)context.getNativeContext();
    }
    
    /**
     * This and the NMT methods down to getNativeContext go to the NMTContext and not to the
     * Android context.
     */
    @Override
    public NMTAssetFileDescriptor openRawResourceFd(int resId) {
        return _nmtContext.openRawResourceFd(resId);
    }

    @Override
    public NMTAssetFileDescriptor openFd(String filename) {
        return _nmtContext.openFd(filename);
    }

    /**
     * getFilesDir is also an Android Context method. Android code that calls it on this wrapper
     * therefore gets the NMTContext's directory, not the one the Android context would return.
     */
    @Override
    public File getFilesDir() {
        return _nmtContext.getFilesDir();
    }

    @Override
    public File getExternalStorageDirectory() {
        return _nmtContext.getExternalStorageDirectory();
    }

    @Override
    public String[] listAssets(String path) {
        return _nmtContext.listAssets(path);
    }

    /**
     * The result is whatever the wrapped NMTContext returns, not this wrapper. Code that needs an
     * Android Context from the app context must wrap it again.
     */
    @Override
    public NMTContext getAppContext() {
        return _nmtContext.getAppContext();
    }

    /**
     * This returns the NMTContext's native object, the same object the constructor cast and stored
     * as the base.
     */
    @Override
    public Object getNativeContext() {
        return _nmtContext.getNativeContext();
    }
    
    /**
     * The bind goes to the Android context, so unbindService on this wrapper reaches the same
     * context and can release the connection.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {        
        return _context.bindService(service, conn, flags);
    }

    /**
     * As with Android contexts, the permission checks below return
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED and do not throw.
     */
    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return _context.checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return _context.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    @Override
    public int checkCallingPermission(String permission) {
        return _context.checkCallingPermission(permission);
    }

    @Override
    public int checkCallingUriPermission(Uri uri, int modeFlags) {
        return _context.checkCallingUriPermission(uri, modeFlags);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {        
        return _context.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {        
        return _context.checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission,
            String writePermission, int pid, int uid, int modeFlags) {
        return _context.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    public void clearWallpaper() throws IOException {
        _context.clearWallpaper();
        
    }

    @Override
    public Context createPackageContext(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return _context.createPackageContext(packageName, flags);
    }

    @Override
    public String[] databaseList() {        
        return _context.databaseList();
    }

    @Override
    public boolean deleteDatabase(String name) {        
        return _context.deleteDatabase(name);
    }

    @Override
    public boolean deleteFile(String name) {        
        return _context.deleteFile(name);
    }

    /**
     * The enforce methods below throw SecurityException when the permission is not held, with the
     * message argument placed in the exception text. They return normally when it is held.
     */
    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        _context.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags,
            String message) {
        _context.enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        _context.enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags,
            String message) {
        _context.enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid,
            String message) {
        _context.enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags,
            String message) {
        _context.enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission,
            String writePermission, int pid, int uid, int modeFlags,
            String message) {
        _context.enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    /**
     * File and database names in this group are resolved in the Android context's private app
     * storage.
     */
    @Override
    public String[] fileList() {
        return _context.fileList();
    }

    /**
     * This returns the Android application context, unwrapped. It is not the same as
     * getAppContext, which goes through the NMTContext.
     */
    @Override
    public Context getApplicationContext() {
        return _context.getApplicationContext();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return _context.getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        return _context.getAssets();
    }

    @Override
    public File getCacheDir() {        
        return _context.getCacheDir();
    }

    @Override
    public ClassLoader getClassLoader() {
        return _context.getClassLoader();
    }

    @Override
    public ContentResolver getContentResolver() {
        return _context.getContentResolver();
    }

    @Override
    public File getDatabasePath(String name) {
        return _context.getDatabasePath(name);
    }

    @Override
    public File getDir(String name, int mode) {
        return _context.getDir(name, mode);
    }

    @Override
    public File getExternalCacheDir() {        
        return _context.getExternalCacheDir();
    }

    @Override
    public File getExternalFilesDir(String name) {
        return _context.getExternalFilesDir(name);
    }

    @Override
    public File getFileStreamPath(String name) {
        return _context.getFileStreamPath(name);
    }

    @Override
    public Looper getMainLooper() {
        return _context.getMainLooper();
    }

    @Override
    public String getPackageCodePath() {        
        return _context.getPackageCodePath();
    }

    @Override
    public PackageManager getPackageManager() {
        return _context.getPackageManager();
    }

    @Override
    public String getPackageName() {        
        return _context.getPackageName();
    }

    @Override
    public String getPackageResourcePath() {        
        return _context.getPackageResourcePath();
    }

    @Override
    public Resources getResources() {
        return _context.getResources();
    }

    /**
     * Preferences with the same name are shared with any other code that uses the same Android
     * context, because the lookup goes to that context.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }

    @Override
    public Object getSystemService(String name) {
        return _context.getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        return _context.getTheme();
    }

    @Override
    public Drawable getWallpaper() {
        return _context.getWallpaper();
    }

    @Override
    public int getWallpaperDesiredMinimumHeight() {
        return _context.getWallpaperDesiredMinimumHeight();
    }

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return _context.getWallpaperDesiredMinimumWidth();
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        _context.grantUriPermission(toPackage, uri, modeFlags);
    }

    /**
     * This throws FileNotFoundException when the named private file does not exist.
     */
    @Override
    public FileInputStream openFileInput(String name)
            throws FileNotFoundException {
        return _context.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode)
            throws FileNotFoundException {
        return _context.openFileOutput(name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        return _context.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public Drawable peekWallpaper() {
        return _context.peekWallpaper();
    }

    /**
     * Registration goes to the Android context, so the receiver must be unregistered through this
     * wrapper or that same context.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return _context.registerReceiver(receiver, filter);
    }

    /**
     * A null scheduler makes the receiver run on the main thread of the Android context, as the
     * Android API defines.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {        
        return _context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        _context.removeStickyBroadcast(intent);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        _context.revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void sendBroadcast(Intent intent) {        
        _context.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        _context.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        _context.sendOrderedBroadcast(intent, receiverPermission);
    }

    /**
     * The result code, data and extras start at initialCode, initialData and initialExtras. Each
     * ordered receiver may change them before resultReceiver gets the final values.
     */
    @Override
    public void sendOrderedBroadcast(Intent intent,
            String receiverPermission, BroadcastReceiver resultReceiver,
            Handler scheduler, int initialCode, String initialData,
            Bundle initialExtras) {
        _context.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
        _context.sendStickyBroadcast(intent);
    }

    @Override
    public void sendStickyOrderedBroadcast(Intent intent,
            BroadcastReceiver resultReceiver, Handler scheduler,
            int initialCode, String initialData, Bundle initialExtras) {
        _context.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void setTheme(int resId) {
        _context.setTheme(resId);
    }

    @Override
    public void setWallpaper(Bitmap bitmap) throws IOException {
        _context.setWallpaper(bitmap);
    }

    @Override
    public void setWallpaper(InputStream data) throws IOException {
        _context.setWallpaper(data);
    }

    /**
     * The Android context governs this call. Starting an activity from a non-Activity context
     * usually needs FLAG_ACTIVITY_NEW_TASK on the intent.
     */
    @Override
    public void startActivity(Intent intent) {
        _context.startActivity(intent);
    }

    @Override
    public boolean startInstrumentation(ComponentName className,
            String profileFile, Bundle arguments) {
        return _context.startInstrumentation(className, profileFile, arguments);
    }

    /**
     * IntentSender.SendIntentException from the Android context passes through unchanged.
     */
    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        _context.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public ComponentName startService(Intent service) {
        return _context.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        return _context.stopService(name);
    }

    /**
     * This must receive the same ServiceConnection passed to bindService. Otherwise the Android
     * context throws IllegalArgumentException.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        _context.unbindService(conn);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        _context.unregisterReceiver(receiver);
    }
    
    /**
     * Both fields are set once in the constructor and never change. _nmtContext serves the NMT
     * interface and _context serves the Android Context methods.
     */
    private final NMTContext _nmtContext;    
    private final Context _context;
}
