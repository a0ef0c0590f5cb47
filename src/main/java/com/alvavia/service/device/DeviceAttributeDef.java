/*
 * Defines a fixed set of device field-property attributes, each pairing a name with a description
 * and a data type, built only in static initializers because the constructor is private. values()
 * hands out the list that findByName scans in order, while idAttribute, authKeyAttribute and
 * mcStatusAttribute are separate instances kept outside that list. Every instance reports the
 * FIELDPROPERTY category.
 */
package com.alvavia.service.device;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import unnamed.Messages;

/**
 * Built-in field-property attribute definitions.
 */
public class DeviceAttributeDef implements AttributeDescriptor {

    /**
     * These key constants also serve as attribute names inside ALL_DEFINITIONS, so callers can
     * pass them straight to findByName.
     */
    public static final String PRODUCT_KEY ="product";
    public static final String VERSION_KEY="version";
    public static final String HOSTNAME_KEY="hostname";
    public static final String LAST_STATS_TIME_KEY="lastStatsTime";
	public static final String ESSID_KEY="essid";
	public static final String HWADDR_KEY = "hwaddr";
	public static final String WLAN_OP_MODE_KEY = "wlanOpMode";
	public static final String IP_ADDR_KEY = "ipaddr";
	final String description;
	final String name;

	final DeviceAttributeDataType dataType;
	
	@Override
	public DeviceAttributeDataType getDataType() {
		return dataType;
	}
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Being private, this constructor leaves the static fields below as the only instances, and
	 * their final fields never change after construction.
	 */
	private DeviceAttributeDef(final String name, final String description,
			final DeviceAttributeDataType dataType) {
		this.name = name;
		this.dataType = dataType;
		this.description = description;
	}

	/**
	 * These three are not in ALL_DEFINITIONS, so values() never returns them and findByName never
	 * finds them.
	 */
	static public DeviceAttributeDef idAttribute = new DeviceAttributeDef(Messages.get("id"),Messages.get("ID"),
	        DeviceAttributeDataType.NUMERIC);
    static public DeviceAttributeDef authKeyAttribute = new DeviceAttributeDef(Messages.get("authKey"),Messages.get("Authentication key"),
            DeviceAttributeDataType.STRING);
    static public DeviceAttributeDef mcStatusAttribute = new DeviceAttributeDef(Messages.get("mcStatus"),Messages.get("Status"),
           DeviceAttributeDataType.STRING);

	/**
	 * Array order is the order values() returns and findByName searches, so if two entries share a
	 * name the earlier one always wins.
	 */
	private static DeviceAttributeDef[] ALL_DEFINITIONS = new DeviceAttributeDef[] {
			new DeviceAttributeDef(HOSTNAME_KEY, Messages.get("Hostname"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(IP_ADDR_KEY, Messages.get("IP address"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(HWADDR_KEY, Messages.get("MAC address"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(PRODUCT_KEY, Messages.get("Product"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(VERSION_KEY, Messages.get("Firmware version"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef("shortVersion", Messages.get("Version"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(LAST_STATS_TIME_KEY, Messages.get("Last update"),
					DeviceAttributeDataType.DATE),

			new DeviceAttributeDef(ESSID_KEY, Messages.get("SSID"),
					DeviceAttributeDataType.STRING),
			new DeviceAttributeDef(WLAN_OP_MODE_KEY, Messages.get("Wireless mode"),
					DeviceAttributeDataType.STRING),

			new DeviceAttributeDef(Messages.get("latitude"), Messages.get("Latitude"),
					DeviceAttributeDataType.NUMERIC),
			new DeviceAttributeDef(Messages.get("longitude"), Messages.get("Longitude"),
					DeviceAttributeDataType.NUMERIC),

			new DeviceAttributeDef(Messages.get("lastConnectTime"), Messages.get("Last connected"),
					DeviceAttributeDataType.DATE), 
	};

	/**
	 * Returns the shared array itself rather than a copy, so a caller that writes into it changes
	 * what every later lookup sees.
	 */
	public static DeviceAttributeDef[] values() {
		return ALL_DEFINITIONS;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(Messages.get(""), getName()).toString();
	}

	@Override
	public DeviceAttributeCategory getCategory() {
		return DeviceAttributeCategory.FIELDPROPERTY;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Compares each entry's name with equals in array order and returns the first match, or null
	 * when nothing matches, including when name is null.
	 */
	public static DeviceAttributeDef findByName(String name) {
		for (DeviceAttributeDef v : values()) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		return null;
	}

}
