/*
 * Drives the hot-update SDK through a series of simulated launches. Each case sets the APK and
 * patch version strings and hands loadPatchDirSo a patch folder or zip. It then checks what landed
 * in the private libs folder, the unzipped patch, the MD5 record and the copy-result preferences.
 * The metadata hand-off through GIL2CppHotUpdateInterface is checked after the library step,
 * because whether the metadata is copied follows from which libil2cpp.so was chosen.
 */
package com.ralbelio.soupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hot-update SDK keeps its state in static fields for the life of the process, so the cases
 * run in the order an app's launches meet them.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GUpdateSoInterfaceTest {

    /**
     * Both version strings carry this prefix, and setPatchVerPath returns only the rest: "apk
     * version = 1.0.1" gives "1.0.1", as versions asserts.
     */
    private static final String PREFIX = "apk version = ";
    /**
     * GetGlobalMetaDataPatchDirEx reports this path when the handed metadata was not accepted, as
     * launch1 shows.
     */
    private static final String NOT_EXIST_DIR = "/sdcard/gso_update_not_exist_dir";
    private static final List<String> SO_LIST = List.of("libil2cpp.so");

    private final Application application = RuntimeEnvironment.getApplication();
    private final File files = application.getFilesDir();
    /**
     * The SDK copies the chosen libraries and the metadata into this folder, so what it holds
     * shows which copy was picked.
     */
    private final File libs = application.getDir("libs", Context.MODE_PRIVATE);
    /**
     * Serves as the installer's library folder; launch6 copies libil2cpp.so from it, so it must
     * hold a loadable one.
     */
    private final File installed = new File(System.getProperty("java.library.path"));

    /** Where the installer put the APK's libraries: the stand-in libil2cpp.so. */
    private void install(File nativeLibraryDir) {
        // The SDK reads nativeLibraryDir to see whether libil2cpp.so is installed; launch3 points
        // it at an empty folder to make that check fail.
        application.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getAbsolutePath();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Entries given as name, content, name, content... */
    private static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Steps by two, so an odd number of arguments fails on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Hands the SDK a patch dir holding global-metadata.dat, as the game does at start. */
    private void handMetadata(String content) throws Exception {
        write(new File(files, "meta/global-metadata.dat"), content);
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(new File(files, "meta").getPath());
    }

    private void versions(String apk, String patch) throws Exception {
        GUpdateSoInterface.setAPKVersionBuf(PREFIX + apk);
        // Writes the patch version file and checks that the SDK parses back the bare version.
        assertEquals(patch, GUpdateSoInterface.setPatchVerPath(write(new File(files, "ver.txt"), PREFIX + patch).getPath()));
    }

    @Test
    public void launch1_withoutNewerPatchTheApkLibrariesLoad() throws Exception {
        install(installed);
        GUpdateSoInterface.setAPKVersionBuf(PREFIX + "1.0.0");
        File patch = write(new File(files, "patch/armeabi-v7a/libil2cpp.so"), "patched").getParentFile().getParentFile();
        // No patch version is set: libil2cpp.so loads from the APK, libmissing.so is not installed.
        GUpdateSoInterface.loadPatchDirSo(application, patch.getPath(), List.of("libil2cpp.so", "libmissing.so"));
        // With no patch version, the patch folder is ignored and nothing is copied into libs.
        assertFalse(new File(libs, "libil2cpp.so").exists());

        handMetadata("metadata");
        // The patch dir handed in is replaced rather than kept, because the patch library was not
        // taken.
        assertEquals(NOT_EXIST_DIR, GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());
        assertFalse(new File(libs, "global-metadata.dat").exists());
    }

    @Test
    public void launch2_newerPatchZipIsUnzippedRecordedAndCopied() throws Exception {
        install(installed);
        versions("1.0.0", "1.0.1");
        // The patch version 1.0.1 is newer than the APK's 1.0.0, so the zip's library is taken.
        // The zip is unzipped next to itself: patch.zip becomes files/patch.
        File patchZip = zip(new File(files, "patch.zip"), "armeabi-v7a/libil2cpp.so", "patched il2cpp");
        GUpdateSoInterface.loadPatchDirSo(application, patchZip.getPath(), SO_LIST);

        File unzipped = new File(files, "patch/armeabi-v7a/libil2cpp.so");
        assertEquals("patched il2cpp", read(unzipped));
        File record = new File(application.getExternalFilesDir(""), "GSoUpdateMD5Record.txt");
        // The record holds the zip's MD5 as text. Matching it on the next launch is what skips the
        // unzip below.
        assertEquals(GUpdateSoInterface.getFileMD5(patchZip), read(record));
        assertEquals("patched il2cpp", read(new File(libs, "libil2cpp.so")));
        assertTrue(SharedPreferenceUtils.getBoolean(application, "copysofileresult", false));
        assertTrue(GUpdateSoInterface.isLoadedPatchDirIl2cppso());

        handMetadata("patched metadata");
        // The metadata is copied into libs only because the patch library was loaded in this
        // launch.
        assertEquals("patched metadata", read(new File(libs, "global-metadata.dat")));
        assertTrue(SharedPreferenceUtils.getBoolean(application, "copymetafileresult", false));
        assertEquals(libs.getPath(), GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());

        // The same zip on the next launch is not unzipped again.
        assertTrue(unzipped.delete());
        GUpdateSoInterface.loadPatchDirSo(application, patchZip.getPath(), SO_LIST);
        assertFalse(unzipped.exists());
    }

    @Test
    public void launch3_newSoInPatchIsRenamedAndUsed() throws Exception {
        install(installed);
        versions("1.0.0", "1.0.2");
        // An entry with the .new suffix is renamed to the plain name after unzipping and then used
        // as usual.
        File patchZip = zip(new File(files, "patch.zip"), "armeabi-v7a/libil2cpp.so.new", "newer il2cpp");
        GUpdateSoInterface.loadPatchDirSo(application, patchZip.getPath(), SO_LIST);
        assertFalse(new File(files, "patch/armeabi-v7a/libil2cpp.so.new").exists());
        assertEquals("newer il2cpp", read(new File(files, "patch/armeabi-v7a/libil2cpp.so")));
        assertEquals("newer il2cpp", read(new File(libs, "libil2cpp.so")));
        assertTrue(SharedPreferenceUtils.getBoolean(application, "copysofileresult", false));

        // Where libil2cpp.so is not installed, the metadata is neither copied nor handed on.
        install(new File(files, "empty"));
        GUpdateSoInterface.loadPatchDirSo(application, files.getPath(), SO_LIST);
        // Whatever dir the SDK held from earlier launches must survive the hand-off below
        // unchanged.
        String held = GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx();
        handMetadata("metadata");
        assertEquals(held, GIL2CppHotUpdateInterface.GetGlobalMetaDataPatchDirEx());
        assertFalse(new File(libs, "global-metadata.dat").exists());
    }

    /** True when the patch's libil2cpp.so was taken, false when the APK's own was loaded. */
    private boolean patchTaken(String apk, String patch) throws Exception {
        versions(apk, patch);
        File patchDir = write(new File(files, "dir/armeabi-v7a/libil2cpp.so"), "patched").getParentFile().getParentFile();
        File copied = new File(libs, "libil2cpp.so");
        // Deleting the copy first makes its existence afterwards depend only on this call.
        copied.delete();
        GUpdateSoInterface.loadPatchDirSo(application, patchDir.getPath(), SO_LIST);
        return copied.exists();
    }

    @Test
    public void launch4_versionRulesChooseThePatch() throws Exception {
        install(installed);
        // Parts compare as numbers, so 10 beats 9 where a text comparison would not.
        assertTrue(patchTaken("1.0.9", "1.0.10"));
        assertFalse(patchTaken("1.0.10", "1.0.9"));
        // Equal versions keep the APK's library.
        assertFalse(patchTaken("1.0.0", "1.0.0"));
        // Letters compare without regard to case: a comes before B, so the patch wins here and
        // loses when reversed.
        assertTrue(patchTaken("1.0.a", "1.0.B"));
        assertFalse(patchTaken("1.0.B", "1.0.a"));
        // A patch version with fewer parts than the APK's is taken, even though 1.0 reads lower
        // than 1.0.1.
        assertTrue(patchTaken("1.0.1", "1.0"));
    }

    @Test
    public void launch5_failedUnzipOrCopyIsRedoneNextLaunch() throws Exception {
        install(installed);
        // Equal versions, yet the unzip below still runs, so unzipping does not depend on the
        // version outcome.
        versions("1.0.0", "1.0.0");
        File patchZip = zip(new File(files, "retry.zip"), "docs/readme.txt", "read me");
        // A folder where the zip's file goes makes the first unzip fail midway.
        File blocked = new File(files, "retry/docs/readme.txt");
        assertTrue(blocked.mkdirs());
        GUpdateSoInterface.loadPatchDirSo(application, patchZip.getPath(), SO_LIST);
        assertTrue(blocked.delete());
        // The first unzip failed, so the same zip is not taken as already done and is unzipped
        // again.
        GUpdateSoInterface.loadPatchDirSo(application, patchZip.getPath(), SO_LIST);
        assertEquals("read me", read(blocked));

        // Writing to a full disk fails, and the copy result says so.
        SharedPreferenceUtils.putBoolean(application, "copysofileresult", true);
        // /dev/full opens, but every write fails for lack of space; setting true first proves that
        // copyfile itself records false.
        GUpdateSoInterface.copyfile(blocked, new File("/dev/full"));
        assertFalse(SharedPreferenceUtils.getBoolean(application, "copysofileresult", true));
    }

    @Test
    public void launch6_belowApi23ThePatchedCopyIsLoaded() throws Exception {
        install(installed);
        versions("1.0.0", "1.0.3");
        File patchSo = new File(files, "old/armeabi-v7a/libil2cpp.so");
        patchSo.getParentFile().mkdirs();
        Files.copy(new File(installed, "libil2cpp.so").toPath(), patchSo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File copied = new File(libs, "libil2cpp.so");
        copied.delete();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 22 so the SDK takes its pre-API-23 loading path; finally restores
        // it for the later cases.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            GUpdateSoInterface.loadPatchDirSo(application, patchSo.getParentFile().getParent(), SO_LIST);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // /proc/self/maps lists the files mapped into this process, so the canonical path of the
        // libs copy appearing there proves that copy itself was loaded.
        assertTrue(read(new File("/proc/self/maps")).contains(copied.getCanonicalPath()));
    }

    @Test
    public void preferencesKeepObjectsAndTypedGettersFallBack() {
        ArrayList<Object> hero = new ArrayList<>(List.of("knight", 3));
        SharedPreferenceUtils.save(application, "hero", hero);
        // A serializable object saved under a key comes back equal.
        assertEquals(hero, SharedPreferenceUtils.get(application, "hero"));
        SharedPreferenceUtils.putString(application, "level", "ten");
        // The key holds a String, so the typed getter returns the default 5 instead of failing.
        assertEquals(5, SharedPreferenceUtils.getInt(application, "level", 5));
    }

    @Test
    public void zipUncompressRejectsMissingZipAndEntriesOutsideTarget() throws Exception {
        assertThrows(Exception.class, () -> GUpdateSoInterface.zipUncompress(files + "/none.zip", files + "/out"));
        // The first entry climbs out of the target with "..", and the second stays inside.
        File evil = zip(new File(files, "evil.zip"), "../outside.txt", "x", "inside.txt", "y");
        GUpdateSoInterface.zipUncompress(evil.getPath(), files + "/out");
        // The escaping entry is skipped without stopping the unzip, since inside.txt still
        // arrives.
        assertFalse(new File(files, "outside.txt").exists());
        assertEquals("y", read(new File(files, "out/inside.txt")));
    }

    @Test
    public void missingOrFolderFilesGiveNoValue() {
        // A folder has no MD5, giving null, while a missing file makes both readers throw.
        assertNull(GUpdateSoInterface.getFileMD5(files));
        assertThrows(FileNotFoundException.class, () -> GUpdateSoInterface.readFile(files + "/none.txt"));
        assertThrows(FileNotFoundException.class, () -> GUpdateSoInterface.setPatchVerPath(files + "/none.txt"));
    }
}
