/*
 * Bridges Java and a native library to tell it which directory to load the il2cpp
 * global-metadata.dat from. initMetaDataParams must run first to record the target file path in
 * strMetaDataFilePath. SetGlobalMetaDataPatchDirEx then copies the metadata from the patch
 * directory to that target when needed and passes a directory to the native setter. Copy decisions
 * rest on a modification time and a flag kept through SharedPreferenceUtils, with the Context and
 * load flags read from GUpdateSoInterface.
 */
package com.ralbelio.il2cpphotupdate;

import android.os.Build;
import android.util.Log;

import com.ralbelio.soupdate.GUpdateSoInterface;
import com.ralbelio.soupdate.SharedPreferenceUtils;

import java.io.File;

public class GIL2CppHotUpdateInterface {

    /**
     * Holds the target metadata file path set by initMetaDataParams; after a successful patch
     * load, it is overwritten with that file's parent directory.
     */
    private static String strMetaDataFilePath;

    //读取globalMeta dat Patch Dir
    /******************** il2cpp start ********************/
    private static native String GetGlobalMetaDataPatchDir();
    public static String GetGlobalMetaDataPatchDirEx(){
        return GetGlobalMetaDataPatchDir();
    }

    //设置globalMeta dat Patch Dir
    private static native void SetGlobalMetaDataPatchDir(String path);
    public static void SetGlobalMetaDataPatchDirEx(String path){
        // Unless both flags are set, the method does nothing and the native setter is never
        // called.
        if (GUpdateSoInterface.isIl2cppsoExistInApk && GUpdateSoInterface.isIl2cppsoExistInSoList) {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP && strMetaDataFilePath != null) {
                String fromPath = path + "/" + "global-metadata.dat";
                File toPath = new File(strMetaDataFilePath);
                File fromFile = new File(fromPath);

                // The stored time is keyed by the source file's path string, and a missing entry
                // reads as 0.
                long lastModifiedTime = SharedPreferenceUtils.getLong(GUpdateSoInterface.m_context, fromFile.toString(), 0);
                if(0 == lastModifiedTime)
                {
                    // The local lastModifiedTime stays 0, so on a first run any positive
                    // modification time still passes the check below and forces a copy.
                    SharedPreferenceUtils.putLong(GUpdateSoInterface.m_context,fromFile.toString(),fromFile.lastModified());
                }
                boolean copyResult = SharedPreferenceUtils.getBoolean(GUpdateSoInterface.m_context, "copymetafileresult",false);

                // Copies when the source is newer than the stored time, the target is missing, or
                // the copy flag is false or absent; with a stored 0 and a modification time of 5,
                // 5 > 0 triggers a copy.
                if(fromFile.lastModified() >lastModifiedTime || !toPath.exists() ||!copyResult)
                {
                    Log.d("TESTTIME",fromFile+"have been modified");
                    SharedPreferenceUtils.remove(GUpdateSoInterface.m_context,fromFile.toString());
                    SharedPreferenceUtils.putLong(GUpdateSoInterface.m_context,fromFile.toString(),fromFile.lastModified());
                    // The flag is cleared before copying, so it reads true on the next call only
                    // if something sets it again after this copy.
                    SharedPreferenceUtils.remove(GUpdateSoInterface.m_context,"copymetafileresult");

                    GUpdateSoInterface.copyMetafile(fromFile,toPath);
                }

                Log.d("SoUpdateLog", "fromPath：" + fromFile  + "/// toPath" + toPath);

                if (GUpdateSoInterface.isLoadedPatchDirIl2cppso()) {
                    Log.d("SoUpdateLog", "strMetaDataFilePath：" + strMetaDataFilePath);
                    // From here on, strMetaDataFilePath holds a directory, and a later call builds
                    // toPath from that directory.
                    strMetaDataFilePath = toPath.getParent();
                    SetGlobalMetaDataPatchDir(strMetaDataFilePath);
                    Log.d("SoUpdateLog", "strMetaDataFilePath：" + strMetaDataFilePath);
                }
                else {
                    // Without a loaded patch library, a fixed fallback path is passed instead of
                    // the patch directory.
                    SetGlobalMetaDataPatchDir("/sdcard/gso_update_not_exist_dir");
                }
            }
            else
            {
                if (GUpdateSoInterface.isLoadedPatchDirIl2cppso()) {
                    // On older systems, or when no target was recorded, the patch directory is
                    // passed unchanged and nothing is copied.
                    SetGlobalMetaDataPatchDir(path);
                }
                else {
                    SetGlobalMetaDataPatchDir("/sdcard/gso_update_not_exist_dir");
                }
            }
        }
    }

    public static void initMetaDataParams(String strMoveFileFromMetaFilePath)
    {
        strMetaDataFilePath = strMoveFileFromMetaFilePath;
    }
    /******************** il2cpp end ********************/
}
