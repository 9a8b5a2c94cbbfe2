/*
 * Checks EdrDatapackInstaller against a temporary install folder and an asset package built on the
 * fly. Datapacks found in the assets are listed by name. Syncing copies each asset datapack into
 * the install directory, drops an installed one that has no asset, and reports through
 * datapacksSynced. After that no install is needed, and removing a datapack deletes its folder and
 * reports through datapacksRemoved. Every listener callback goes into one list that the test waits
 * on by size.
 */
package com.ixnotec.dragon.toolkit.edr;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Datapacks installed from the application's assets (edr/datapacks/&lt;name&gt;/version.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class EdrDatapackInstallerTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void syncInstallsAssetDatapacksAndRemovesStaleOnes() throws Exception {
        // The package holds one datapack, eng, with version "2" and one model file whose content
        // is "am".
        final AssetManager assets = assetsOf(_folder.newFile("app.apk"),
                "edr/datapacks/eng/version.txt", "2", "edr/datapacks/eng/model/acoustic.bin", "am");
        // The wrapper hands the installer this asset manager in place of the application's own, so
        // only the package above is seen.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        File install = _folder.newFolder("datapacks");
        // fra is installed at version 1 but has no asset, so the sync must leave it out of the
        // installed list.
        File stale = new File(install, "fra");
        assertTrue(stale.mkdirs());
        Files.write(new File(stale, "version.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));

        final List<Object> events = new ArrayList<Object>();
        // The install path is given with a trailing slash.
        EdrDatapackInstaller installer = EdrDatapackInstaller.createDatapackInstaller(context, install.getPath() + "/",
                new EdrDatapackInstaller.DatapackInstallerListener() {
                    public void datapacksInstallNeeded(List<String> needed) { events.add(needed); }
                    public void datapacksInstalled(boolean succeeded) { events.add("installed " + succeeded); }
                    public void datapacksSynced(boolean succeeded) { events.add("synced " + succeeded); }
                    public void datapacksRemoved(boolean succeeded) { events.add("removed " + succeeded); }
                });

        assertEquals(Collections.singletonList("eng"), installer.getAssetDatapacks());
        installer.syncAssetsAndInstalledDatapacks();
        waitFor(() -> events.size() == 1);
        assertEquals("synced true", events.get(0));
        // After the sync only eng is installed: it was added from the assets and fra was removed.
        assertEquals(Collections.singletonList("eng"), installer.getInstalledDatapacks());
        // The model file's bytes are copied unchanged into the same relative path under the
        // install folder.
        assertEquals("am", new String(Files.readAllBytes(new File(install, "eng/model/acoustic.bin").toPath()),
                StandardCharsets.UTF_8));

        // The answer goes to datapacksInstallNeeded; the empty list at index 1 shows the installed
        // eng matches its asset.
        installer.getDatapacksInstallNeeded();
        installer.removeInstalledDatapacks(Collections.singletonList("eng"));
        waitFor(() -> events.size() == 3);
        // Both calls are waited on together; the install-needed answer comes first, then the
        // removal.
        assertEquals(Collections.emptyList(), events.get(1));
        assertEquals("removed true", events.get(2));
        assertFalse(new File(install, "eng").exists());
    }

    /** An asset manager over a package holding the given asset paths and contents. */
    private static AssetManager assetsOf(File apk, String... pathsAndContents) throws Exception {
        // Writes a zip with each asset under assets/, the layout an AssetManager reads from a
        // package path. The arguments alternate path and content, so an odd count would read past
        // the array at i + 1.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            List<String> dirs = new ArrayList<String>();
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                String path = "assets/" + pathsAndContents[i];
                // Each parent directory gets one entry of its own, written before the first file
                // under it. For example, "assets/edr/datapacks/eng/version.txt" adds "assets/",
                // "assets/edr/", "assets/edr/datapacks/" and "assets/edr/datapacks/eng/".
                for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
                    String dir = path.substring(0, slash + 1);
                    if (!dirs.contains(dir)) {
                        dirs.add(dir);
                        zip.putNextEntry(new ZipEntry(dir));
                        zip.closeEntry();
                    }
                }
                zip.putNextEntry(new ZipEntry(path));
                zip.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The no-argument constructor and addAssetPath are hidden from the public SDK, so they are
        // reached by reflection.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        return assets;
    }
}
