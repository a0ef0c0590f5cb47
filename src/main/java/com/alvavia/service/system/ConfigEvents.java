/*
 * Extends the system settings so that changes to four properties become Spring application events.
 * Each overridden setter reads the old value, lets the superclass store the new one, then calls
 * changed. That method publishes a ConfigPropertyChangeEvent only when a publisher has been
 * injected and the value really differs. Spring injects the publisher because the class implements
 * ApplicationEventPublisherAware; until that happens, changes are applied without any event.
 */
package com.alvavia.service.system;

import org.springframework.config.java.valuesource.PropertiesValueResolver;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.ObjectUtils;

/**
 * The runtime system settings: publishes a {@link ConfigPropertyChangeEvent} when a watched property changes.
 */
public class ConfigEvents extends SystemSettings implements ApplicationEventPublisherAware {

    public static class ConfigPropertyChangeEvent extends ApplicationEvent {
        private static final long serialVersionUID = 1L;

        public enum ConfigPropertyName {
            deviceGroupPolicies, deviceHeartbeatIntervalSeconds, mcServerAddress, mcServerHttpPort
        }

        public final ConfigPropertyName propertyName;
        /**
         * The new value only; the event does not carry the old one.
         */
        public final Object value;

        public ConfigPropertyChangeEvent(Object source, ConfigPropertyName propertyName, Object value) {
            super(source);
            this.propertyName = propertyName;
            this.value = value;
        }
    }

    private ApplicationEventPublisher publisher;

    public ConfigEvents(PropertiesValueResolver valueResolver) {
        super(valueResolver);
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    private void changed(ConfigPropertyChangeEvent.ConfigPropertyName name, Object oldValue, Object newValue) {
        // nullSafeEquals treats two nulls as equal, so setting null over null, or 30 over 30,
        // publishes nothing.
        if (publisher != null && !ObjectUtils.nullSafeEquals(oldValue, newValue)) {
            publisher.publishEvent(new ConfigPropertyChangeEvent(this, name, newValue));
        }
    }

    @Override
    public void setDeviceGroupPolicies(String deviceGroupPolicies) {
        String old = getDeviceGroupPolicies();
        super.setDeviceGroupPolicies(deviceGroupPolicies);
        // The new value is read back through the getter, so the event carries what the superclass
        // actually stored, which need not be the argument.
        changed(ConfigPropertyChangeEvent.ConfigPropertyName.deviceGroupPolicies, old, getDeviceGroupPolicies());
    }

    @Override
    public void setDeviceHeartbeatIntervalSeconds(int seconds) {
        int old = getDeviceHeartbeatIntervalSeconds();
        super.setDeviceHeartbeatIntervalSeconds(seconds);
        // Both ints are boxed before comparison, so the comparison is by value: setting 60 over 60
        // counts as no change.
        changed(ConfigPropertyChangeEvent.ConfigPropertyName.deviceHeartbeatIntervalSeconds, old,
                getDeviceHeartbeatIntervalSeconds());
    }

    @Override
    public void setMcServerAddress(String mcServerAddress) {
        String old = getMcServerAddress();
        super.setMcServerAddress(mcServerAddress);
        // Unlike the two setters above, this compares and sends the argument itself rather than a
        // value read back from the getter.
        changed(ConfigPropertyChangeEvent.ConfigPropertyName.mcServerAddress, old, mcServerAddress);
    }

    @Override
    public void setMcServerHttpPort(Integer mcServerHttpPort) {
        Integer old = getMcServerHttpPort();
        super.setMcServerHttpPort(mcServerHttpPort);
        changed(ConfigPropertyChangeEvent.ConfigPropertyName.mcServerHttpPort, old, mcServerHttpPort);
    }

}
