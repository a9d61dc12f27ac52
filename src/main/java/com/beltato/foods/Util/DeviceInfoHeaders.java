/*
 * Builds a map of header names to device facts: terminal name, serial, model, manufacturer, brand,
 * product, Android release, SDK level and, when a context is given, the Android ID. Every value
 * passes through putHeader, which trims it and drops null, blank and "unknown" values, so a
 * missing fact is left out instead of being sent empty. The serial comes from a chain of
 * fallbacks, and the default terminal name joins the model with that serial.
 */
package com.beltato.foods.Util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.beltato.foods.models.Configuracoes;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class DeviceInfoHeaders
{
    private DeviceInfoHeaders()
    {
    }

    public static Map<String, String> build(Context context)
    {
        Map<String, String> headers = new HashMap<>();
        String serial = getDeviceSerial();
        String modelo = Build.MODEL;
        Configuracoes configuracoes = new Configuracoes(context);
        String terminalName = configuracoes.getNomeTerminal();

        // A blank or missing saved name falls back to model plus serial; model "X1" with serial
        // "ABC" gives "X1-ABC".
        if (terminalName == null || terminalName.trim().isEmpty())
            terminalName = getDefaultTerminalName();

        putHeader(headers, "Device-Terminal-Name", terminalName);
        putHeader(headers, "Device-Serial", serial);
        putHeader(headers, "Device-Model", modelo);
        putHeader(headers, "Device-Manufacturer", Build.MANUFACTURER);
        putHeader(headers, "Device-Brand", Build.BRAND);
        putHeader(headers, "Device-Product", Build.PRODUCT);
        putHeader(headers, "Device-Android", Build.VERSION.RELEASE);
        putHeader(headers, "Device-Sdk", String.valueOf(Build.VERSION.SDK_INT));

        if (context != null)
        {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                         Settings.Secure.ANDROID_ID);
            putHeader(headers, "Device-Android-Id", androidId);
        }

        return headers;
    }

    public static String getDefaultTerminalName()
    {
        // When no serial source works, getDeviceSerial returns null and the concatenation yields
        // the model followed by "-null".
        return Build.MODEL + "-" + getDeviceSerial();
    }

    private static void putHeader(Map<String, String> headers, String name, String value)
    {
        if (value == null)
            return;

        String safeValue = value.trim();

        if (!safeValue.isEmpty() && !"unknown".equalsIgnoreCase(safeValue))
            headers.put(name, safeValue);
    }

    public static String getDeviceSerial()
    {
        String serial = null;

        // Build.getSerial is used only from API 26 on; without permission it throws
        // SecurityException, which is ignored so that the older sources are tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                serial = Build.getSerial();
            }
            catch (SecurityException ignored)
            {
            }
        }

        // Each fallback runs only when the previous result is null, blank or "unknown" in any
        // letter case.
        if (isEmptyOrUnknown(serial))
            serial = Build.SERIAL;

        if (isEmptyOrUnknown(serial))
            serial = getSystemProperty("ro.serialno");

        return serial;
    }

    /**
     * Reads a platform class by reflection; any failure, such as the class or method not being
     * found, yields null.
     */
    private static String getSystemProperty(String key)
    {
        try
        {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    private static boolean isEmptyOrUnknown(String value)
    {
        return value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value.trim());
    }
}
