/*
 * Lets HSQLDB SQL call static Java methods under alias names. registerFunctions uses reflection to
 * read a static map field from a class whose names come from Messages. It then puts each public
 * static method that carries HsqlFunction into that map, keyed by the annotation's name.
 * unregisterFunctions removes the same keys. registerFunctions must run before SQL uses an alias,
 * and a repeated name replaces the earlier method.
 */
package com.alvavia.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hsqldb.lib.HashMap;

import unnamed.Messages;

public final class HsqlFunctions {
    /**
     * Because find() is used, the four numbers may sit anywhere inside the text, and each group
     * accepts any count of digits.
     */
    private static final Pattern IP_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    public static final String EMPTY_VALUE = "";

    @HsqlFunction(name = "AirControl.getIpAddressSortValue")
    public static String sortableIpAddress(String ip) {
        if (ip == null) {
            return null;
        }
        Matcher matcher = IP_PATTERN.matcher(ip);
        if (matcher.find()) {
            return String.format(Messages.get("%03d.%03d.%03d.%03d"), Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)), Integer.valueOf(matcher.group(4)));
        }
        return ip;
    }

    /**
     * RUNTIME retention is what lets getAnnotation see the name during registration.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface HsqlFunction {
        String name();
    }

    public static void registerFunctions() throws Exception {
        Field aliasMapField = Class.forName(Messages.get("org.hsqldb.Function")).getDeclaredField(Messages.get("methodCache"));
        aliasMapField.setAccessible(true);
        HashMap aliasMap = (HashMap) aliasMapField.get(null);
        for (Method method : HsqlFunctions.class.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                HsqlFunction functionAnnotation = method.getAnnotation(HsqlFunction.class);
                if (functionAnnotation != null) {
                    aliasMap.put(functionAnnotation.name(), method);
                }
            }
        }
    }

    public static void unregisterFunctions() throws Exception {
        Field aliasMapField = Class.forName(Messages.get("org.hsqldb.Function")).getDeclaredField(Messages.get("methodCache"));
        aliasMapField.setAccessible(true);
        HashMap aliasMap = (HashMap) aliasMapField.get(null);
        for (Method method : HsqlFunctions.class.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                HsqlFunction functionAnnotation = method.getAnnotation(HsqlFunction.class);
                if (functionAnnotation != null) {
                    aliasMap.remove(functionAnnotation.name());
                }
            }
        }
    }
}
