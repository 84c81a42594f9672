/*
 * Holds debugging helpers with no shared state between them. print dumps each field declared by a
 * class, read by reflection from a given object, to the log as name and value pairs. logToFile
 * writes a byte array to a path, creating missing parent folders first and overwriting any
 * existing file.
 */
package org.quatetix.micorprovider.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.quatetix.library.log.Log;

public class PrintUtil {
    private static final boolean DEBUG = true;

    public static void print(Object bean) {
        if (bean != null) {
            print(bean, bean.getClass());
        }
    }

    public static void print(Object bean, Class<?> clazz) {
        if (bean == null) {
            Log.LOG_E("PrintUtil", "bean is null in Util.print");
            return;
        }
        if (clazz == null) {
            // A null class falls back to the object's runtime class, so print(bean, null) matches
            // print(bean).
            clazz = bean.getClass();
        }

        // getDeclaredFields covers only fields declared by this class, including private and
        // static ones, but not inherited fields.
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Object value = field.get(bean);
                String valuestr = value == null ? "null" : value.toString();
                // "[B" is the runtime class name of byte[], so byte arrays are printed as text
                // decoded with the default charset instead of as an array reference.
                if ((value != null) && (value.getClass().getName().equals("[B"))) {
                    valuestr = new String((byte[]) value);
                }

                Log.LOG_I(bean, field.getName(), "     =", valuestr, "\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * LOG Data Byte[] to Filesystems
     *
     * @param data : Target Data Byte[]
     * @param path : filesystem path String contain the file name
     */
    public static void logToFile(byte[] data, String path) {
        if (data == null || TextUtils.isEmpty(path)) {
            return;
        }
        FileOutputStream output = null;
        File file = null;
        try {
            file = new File(path);
            // A bare file name has no parent folder to make.
            if (file.getParentFile() != null && !file.getParentFile().isDirectory()) {
                file.getParentFile().mkdirs();
            }
            // Opening the stream replaces any existing file. A failed mkdirs is not checked and
            // shows up as an exception here, which is printed and not rethrown.
            output = new FileOutputStream(file);
            output.write(data);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
