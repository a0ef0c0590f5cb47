package com.alvavia.service.device;

/**
 * The former name of {@link DeviceAttribute2}; callers cast it to that interface.
 */
public interface DeviceAttribute {
}
