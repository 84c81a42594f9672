package org.quatetix.library.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * SharedPreferences storage: single strings in a file named after the app's package, and beans
 * (their public non-static boolean, int, long, float and String fields) in a file of their own.
 */
public class SharePreferencePersistance {

    public static String readString(Context context, String key, String def) {
        return getDefault(context).getString(key, def);
    }

    public static void write(Context context, String key, String value) {
        getDefault(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getDefault(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A new bean filled from the file prefsName, or null when nothing is stored there.
     */
    public <T> T restoreBean(Context context, String prefsName, Class<T> clazz) {
        Map<String, ?> values = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        if (values.isEmpty()) {
            return null;
        }
        try {
            T bean = clazz.newInstance();
            for (Field field : clazz.getFields()) {
                Object value = values.get(field.getName());
                if (value != null && !Modifier.isStatic(field.getModifiers())) {
                    field.set(bean, value);
                }
            }
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the content of the file prefsName with the bean's fields; true when written.
     */
    public boolean saveBean(Context context, String prefsName, Object bean) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.clear();
        try {
            for (Field field : bean.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> type = field.getType();
                String key = field.getName();
                Object value = field.get(bean);
                if (value == null) {
                    continue;
                }
                if (type == boolean.class || type == Boolean.class) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (type == int.class || type == Integer.class) {
                    editor.putInt(key, (Integer) value);
                } else if (type == long.class || type == Long.class) {
                    editor.putLong(key, (Long) value);
                } else if (type == float.class || type == Float.class) {
                    editor.putFloat(key, (Float) value);
                } else if (type == String.class) {
                    editor.putString(key, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return editor.commit();
    }
}
