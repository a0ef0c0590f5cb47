package com.alvavia.service.device;

/**
 * The former name of {@link AttributeDescriptor}; callers cast it to that interface.
 */
public interface DeviceAttribute {
}
