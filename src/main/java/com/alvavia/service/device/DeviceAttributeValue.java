package com.alvavia.service.device;

/**
 * The former name of {@link AttributeValue}; callers cast it to that interface.
 */
public interface DeviceAttributeValue {
}
