// Stand-in for JBoss Seam 2: org.jboss.seam.contexts.BasicContext, a context kept in a plain map.
package org.jboss.seam.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.Component;

public class BasicContext implements Context {

    private final Map<String, Object> map = new HashMap<String, Object>();

    public synchronized Object get(String name) {
        return map.get(name);
    }

    public synchronized void set(String name, Object value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public synchronized void remove(String name) {
        map.remove(name);
    }

    /** ends the context: the @Destroy methods of its components run and its managed EntityManagers close */
    public void destroy() {
        List<Object> values;
        synchronized (this) {
            values = new ArrayList<Object>(map.values());
            map.clear();
        }
        for (Object value : values) {
            Component.destroy(value);
        }
    }
}
