/*
 * Prepends a directory to the native-library search list of a ClassLoader by reaching into the
 * private pathList of dalvik.system.BaseDexClassLoader through reflection.
 * setNativeLibraryDirectories is the entry point: it checks SupportUpdate, takes the parent
 * directory of a given library file and hands it to injectSoAtFirst. That method reads the current
 * list with getNativeLibraryDirectories, builds one new element, joins it ahead of the old entries
 * with combineArray and writes the result back with writeField. The field that is read and written
 * depends on the API level: nativeLibraryPathElements from Android M on, and
 * nativeLibraryDirectories before it.
 */
package com.ralbelio.il2cpphotupdate;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class DexHelper {
    /**
     * Threshold for the API split: from M on, the list holds path-element objects built by
     * reflection, and below it the list holds plain File objects.
     */
    public static int VERSION_M = Build.VERSION_CODES.M;
    public static String TAG = "DexHelper";
    /**
     * Gates LogInfo only; set it to false to silence every message logged through that method.
     */
    public static boolean ShowLog = true;

    protected static void LogInfo(String msg) {
        if (ShowLog) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Reports whether the runtime has the loader class whose pathList field the rest of this class
     * reads; without it, every reflective step below would fail.
     */
    public static boolean SupportUpdate()
    {
        try{
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        }
        catch(ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Returns a new array of first's component type holding first's items followed by second's.
     * For lengths 1 and 3, l is 4: index 0 comes from first, and indices 1 to 3 come from second[k
     * - 1]. Each item of second must be assignable to that component type, or Array.set throws.
     */
    private static Object combineArray(Object first, Object second) {
        // 得到数组的class对象，前提是：first和second都是同一类型的数组对象
        Class<?> clazz = first.getClass().getComponentType();
        // first数组的长度
        int i = Array.getLength(first);
        // second数组的长度
        int j = Array.getLength(second);
        int l = i + j;
        // 创建一个大小是l的新类型是clazz的数组
        Object newArr = Array.newInstance(clazz, l);
        for (int k = 0; k < l; ++k) {
            if (k < i) {
                // 将first数组中的第k个元素存储到newArr数组中
                Array.set(newArr, k, Array.get(first, k));
            } else {
                // 将second数组中的第k-i个元素存储到newArr数组中
                Array.set(newArr, k, Array.get(second, k - i));
            }
        }
        return newArr;
    }

    /**
     * Looks the field up on the given class rather than on obj's runtime class, because
     * getDeclaredField ignores inherited fields; this lets obj be an instance of a subclass of
     * cls.
     */
    private static Object getField(Object obj, Class<?> cls, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static Object[] getNativeLibraryDirectories(ClassLoader classLoader) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException {
        Object pathList = getPathList(classLoader);
        if (Build.VERSION.SDK_INT >= VERSION_M) {
            return (Object[]) readField(pathList, "nativeLibraryPathElements");
        }
        return (Object[]) readField(pathList, "nativeLibraryDirectories");
    }

    private static Object getPathList(Object classLoader) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        return getField(classLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * The current list must not be empty, since elements[0] supplies the element class; an empty list
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void injectSoAtFirst(ClassLoader classLoader, String path) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, ClassNotFoundException, IllegalArgumentException {
        Object[] elements = getNativeLibraryDirectories(classLoader);
        Object newElement = null;
        LogInfo("\ufffd\ufffd\u01f0\ufffd\u6c7e: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= VERSION_M) {
            // Uses the first public constructor of the existing element class and fills only its
            // File and boolean parameters, File with the new directory and boolean with true; any
            // other parameter is passed as null.
            Constructor<?> constructor = elements[0].getClass().getConstructors()[0];
            constructor.setAccessible(true);
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; ++i) {
                Class<?> parameterType = parameterTypes[i];
                if (parameterType == File.class) {
                    args[i] = new File(path);
                } else if (parameterType == boolean.class) {
                    args[i] = true;
                }
            }
            newElement = constructor.newInstance(args);
        } else {
            newElement = new File(path);
        }

        // The one-slot array is typed like the existing elements, so combineArray yields an array
        // of the same element type, with the new entry at index 0 ahead of every old one.
        Object firstElements = Array.newInstance(elements[0].getClass(), 1);
        Array.set(firstElements, 0, newElement);
        Object combined = combineArray(firstElements, elements);
        // The combined array replaces the field's old array reference on the same pathList object
        // the list was read from.
        Object pathList = getPathList(classLoader);
        if (Build.VERSION.SDK_INT >= VERSION_M) {
            writeField(pathList, "nativeLibraryPathElements", combined);
        } else {
            writeField(pathList, "nativeLibraryDirectories", combined);
        }
    }

    /**
     * Unlike getField, this resolves the field on obj's runtime class, so fieldName must be
     * declared by that exact class.
     */
    private static Object readField(Object obj, String fieldName) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Returns true only when the file at path exists, its parent directory exists and injection
     * raised no exception; the directory, not the file itself, is what gets injected.
     */
    public static boolean setNativeLibraryDirectories(ClassLoader classLoader, String path) {
        // 不支持动态库更新
        if (!SupportUpdate()) {
            return false;
        }
        File libPath = new File(path);
        if (libPath.exists()) {
            // 动态更新文件的目录
            File dirFile = libPath.getParentFile();
            if (!dirFile.exists()) {
                return false;
            }

            try {
                injectSoAtFirst(classLoader, dirFile.getAbsolutePath());
                return true;
            } catch (Exception ex) {
                // Every reflective failure is reduced to false, so callers cannot tell which step
                // failed.
                return false;
            }
        }
        return false;
    }

    public static void writeField(Object obj, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }
}
