// Stand-in for JBoss Seam 2: org.jboss.seam.core.Events, synchronous events to the components' @Observer methods.
package org.jboss.seam.core;

import org.jboss.seam.Component;

public class Events {

    private static final Events INSTANCE = new Events();

    public static Events instance() {
        return INSTANCE;
    }

    /** calls every @Observer(type) method now, on existing instances and on new ones unless create=false */
    public void raiseEvent(String type, Object... parameters) {
        for (Component component : Component.getComponents()) {
            component.callObservers(type, parameters);
        }
    }
}
