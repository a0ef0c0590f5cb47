// Stand-in for JBoss Seam 2: org.jboss.seam.core.Interpolator, fills #0 / {0} placeholders of messages and log lines
// (EL "#{...}" is not evaluated).
package org.jboss.seam.core;

public class Interpolator {

    public static String interpolate(String template, Object... params) {
        if (template == null || params == null) {
            return template;
        }
        String result = template;
        for (int i = params.length - 1; i >= 0; i--) {
            String value = String.valueOf(params[i]);
            result = result.replace("{" + i + "}", value).replace("#" + i, value);
        }
        return result;
    }
}
