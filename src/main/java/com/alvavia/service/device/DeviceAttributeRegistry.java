/*
 * Holds a catalogue of runtime device attributes and maps attribute names to sets of units of
 * measure. The constructor builds a per-instance name-to-attribute map, and getAttribute looks
 * names up there, falling back to a freshly built RUNTIME attribute whose type and last flag are
 * inferred from the name. getUnits works from a static cache shared by all instances and fills it
 * lazily by name suffix on the first request for each name. isAggregated consults the instance
 * map, whereas isTimeSeries looks only at the name.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.DeviceAttribute;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import unnamed.Messages;

/**
 * Runtime device attributes and the units of measure that apply to them.
 */
public class DeviceAttributeRegistry {

        /**
         * attributesByName is filled once here, each instance builds its own map, and nothing in
         * this class adds to it afterwards.
         */
        public DeviceAttributeRegistry() {
            attributesByName = createAttributes();
        }

        /**
         * An immutable unit description holding a display name, a symbol, a scale factor and an
         * optional limit; in this file the limit is 1000 for the per-second entries and null for
         * the others.
         */
        public static class UoM {
              public UoM( final String name, final String symbol, final BigDecimal scale, final Long limit) {
                  this.name = name;
                  this.symbol = symbol;
                  this.scale = scale;
                  this.limit = limit;
              }
              public final String name;
              public final String symbol;
              public final BigDecimal scale;
              public final Long limit;
        }

        /**
         * Byte-counter units: two rate forms carry limit 1000 and two total forms carry none, with
         * scale 8 on the bit entries and 1 on the byte entries.
         */
        private static UoM[] defaultUnits =
            new UoM[] {
                       new UoM(Messages.get("bps"),Messages.get("bit/s"), new BigDecimal(8), 1000L),
                       new UoM(Messages.get("Bps"),Messages.get("B/s"), BigDecimal.ONE, 1000L),
                       new UoM(Messages.get("bits"),Messages.get("bit"), new BigDecimal(8), null),
                       new UoM(Messages.get("bytes"),Messages.get("B"), BigDecimal.ONE, null)
            };

            /**
             * Packet-counter units, which getUnits assigns to names ending in the packets or
             * errors suffix; scale is 1 for both.
             */
            private static UoM[] alternateUnits =
                new UoM[] {
                           new UoM(Messages.get("pps"),Messages.get("pkt/s"), BigDecimal.ONE, 1000L),
                           new UoM(Messages.get("packets"),Messages.get("pkt"), BigDecimal.ONE, null)
                };

        /**
         * This map is keyed by array identity, not content, because arrays use Object equals and
         * hashCode. Only the exact defaultUnits or alternateUnits references find a label, so an
         * empty array from getUnits gets null.
         */
        public static final Map<UoM[],String> unitLabels = new HashMap<UoM[],String>() {{
            put(defaultUnits, Messages.get("Bits/Bytes"));
            put(alternateUnits,Messages.get("Packets"));
        }};

            Map<String, DeviceAttribute> attributesByName;

            /**
             * A static cache shared by all instances and seeded with four names. getUnits adds an
             * entry for every new name it is asked about, including names that have no units.
             */
            private static final Map<String, UoM[]> unitsByName = new HashMap<String, UoM[]>() {{
                put(Messages.get("wlan.rx_bytes"), defaultUnits);
                put(Messages.get("wlan.tx_bytes"), defaultUnits);
                put(Messages.get("lan.rx_bytes"), defaultUnits);
                put(Messages.get("lan.tx_bytes"), defaultUnits);
            }};

            /**
             * Resolves units in four cases: a seeded or previously seen name returns its cached
             * array; otherwise a name ending in the bytes suffix gets defaultUnits, one ending in
             * the packets or errors suffix gets alternateUnits, and anything else gets a new
             * zero-length array. The result is cached, so callers must handle an empty array.
             */
            public static UoM[] getUnits(AttributeDescriptor a) {
                UoM[] u = unitsByName.get(a.getName());
                if(u==null) {
                    if(a.getName().endsWith(Messages.get("_bytes"))) {
                        unitsByName.put(a.getName(), defaultUnits);
                        u = defaultUnits;
                    }
                    else if(a.getName().endsWith(Messages.get("_packets")) ||
                            a.getName().endsWith(Messages.get("_errors"))) {
                        unitsByName.put(a.getName(), alternateUnits);
                        u = alternateUnits;
                    } else {
                        // Caching the empty array as well means an unmatched name skips the suffix
                        // checks on every later call and always gets back the same instance.
                        u = new UoM[0];
                        unitsByName.put(a.getName(), u);
                    }
                }
                return u;
            }

            /**
             * trx goes straight into DeviceAttribute's constructor; createAttributes passes true
             * for rx/tx counter entries and false for the rest.
             */
            private DeviceAttribute createNumericAttribute(String string, String string1, boolean trx) {
                DeviceAttribute a = new DeviceAttribute(string,
                        AttributeDescriptor.DeviceAttributeDataType.NUMERIC, AttributeDescriptor.DeviceAttributeCategory.RUNTIME,
                        trx
                        );
                a.setDescription(string1);
                return a;
            }

            /**
             * A catalogued name returns the shared instance from attributesByName. An unknown name
             * gets a new, uncached DeviceAttribute on each call, so two calls for it return
             * different objects.
             */
            public DeviceAttribute getAttribute(String string) {
                DeviceAttribute a = attributesByName.get(string);
                if (a != null) {
                    return a;
                }
                // Unknown names default to NUMERIC and switch to STRING only when they equal one
                // of the three listed names.
                AttributeDescriptor.DeviceAttributeDataType t = AttributeDescriptor.DeviceAttributeDataType.NUMERIC;

                for(String s: new String[] { "apMac", Messages.get("netrole"), Messages.get("security") }) {
                    if(s.equals(string)) {
                        t = AttributeDescriptor.DeviceAttributeDataType.STRING;
                    }
                }
                // The flag is true for names ending in the bytes, packets or errors suffix or
                // containing the dropped marker, unless they also end in the rate suffix. For
                // example, a name containing the dropped marker but ending in the rate suffix gets
                // false.
                boolean tots = false;
                if((string.endsWith(Messages.get("_bytes")) || string.endsWith(Messages.get("_packets")) ||
                        string.endsWith(Messages.get("_errors")) || string.contains(Messages.get("_dropped"))) && !string.endsWith(Messages.get("rate")))
                    tots = true;
                return new DeviceAttribute(string, t, AttributeDescriptor.DeviceAttributeCategory.RUNTIME,
                        tots);
            }

            /**
             * String attributes always pass false as the constructor's last argument.
             */
            private DeviceAttribute createStringAttribute(String string, String string1) {
                DeviceAttribute a = new DeviceAttribute(string,
                        AttributeDescriptor.DeviceAttributeDataType.STRING, AttributeDescriptor.DeviceAttributeCategory.RUNTIME,  false);
                a.setDescription(string1);
                return a;
            }

            /**
             * This check depends only on the name and ignores case, so "sysUptime" and "UPTIME"
             * both qualify whether or not they are catalogued.
             */
            public static boolean isTimeSeries(AttributeDescriptor a) {
                return a.getName().toLowerCase().endsWith("uptime");
            }

            /**
             * Only catalogued attributes can count as aggregated; a name missing from
             * attributesByName, including one built by getAttribute's fallback, gives false.
             */
            public boolean isAggregated(AttributeDescriptor a) {
                DeviceAttribute b = attributesByName.get(a.getName());
                return b!=null && b.isUpTimeAgg();
            }
            /**
             * Each rx/tx counter (bytes, packets, errors, dropped, retries, crypt errors) gets
             * true as the last flag, each gauge gets false, and the string attributes close the
             * list.
             */
            private Map<String, DeviceAttribute> createAttributes() {
                DeviceAttribute[] attrs = new DeviceAttribute[] {
                        createNumericAttribute("uptime",Messages.get("Uptime"), false),
                        createNumericAttribute("signal",Messages.get("Signal"), false),
                        createNumericAttribute(Messages.get("noise"),Messages.get("Noise"), false),
                        createNumericAttribute(Messages.get("ccq"),Messages.get("CCQ"), false),
                        createNumericAttribute("txrate",Messages.get("TX rate"), false),
                        createNumericAttribute(Messages.get("rxrate"),Messages.get("RX rate"), false),
                        createNumericAttribute(Messages.get("cpuload"),Messages.get("CPU load"), false),
                        createNumericAttribute(Messages.get("memfree"),Messages.get("Free memory"), false),
                        createNumericAttribute(Messages.get("distance"),Messages.get("Distance"), false),
                        createNumericAttribute(Messages.get("wlan.rx_bytes"),Messages.get("WLAN RX bytes"), true),
                        createNumericAttribute(Messages.get("wlan.tx_bytes"),Messages.get("WLAN TX bytes"), true),
                        createNumericAttribute(Messages.get("wlan.rx_packets"),Messages.get("WLAN RX packets"), true),
                        createNumericAttribute(Messages.get("wlan.tx_packets"),Messages.get("WLAN TX packets"), true),
                        createNumericAttribute(Messages.get("wlan.rx_errors"),Messages.get("WLAN RX errors"), true),
                        createNumericAttribute(Messages.get("wlan.tx_errors"),Messages.get("WLAN TX errors"), true),
                        createNumericAttribute(Messages.get("temperature"),Messages.get("Temperature"), false),
                        createNumericAttribute(Messages.get("stations"),Messages.get("Stations"), false),
                        createNumericAttribute(Messages.get("chanbw"),Messages.get("Channel width"), false),
                        createNumericAttribute(Messages.get("lan.rx_bytes"),Messages.get("LAN RX bytes"), true),
                        createNumericAttribute(Messages.get("lan.tx_bytes"),Messages.get("LAN TX bytes"), true),
                        createNumericAttribute(Messages.get("lan.rx_packets"),Messages.get("LAN RX packets"), true),
                        createNumericAttribute(Messages.get("frequency"),Messages.get("Frequency"), false),
                        createNumericAttribute(Messages.get("lan.tx_packets"),Messages.get("LAN TX packets"), true),
                        createNumericAttribute(Messages.get("ack"),Messages.get("ACK timeout"), false),
                        createNumericAttribute(Messages.get("txpower"),Messages.get("TX power"), false),
                        createNumericAttribute(Messages.get("lan.rx_errors"),Messages.get("LAN RX errors"),  true),
                        createNumericAttribute(Messages.get("lan.tx_errors"),Messages.get("LAN TX errors"),  true),
                        createNumericAttribute(Messages.get("wlan.rx_dropped"),Messages.get("WLAN RX dropped"),  true),
                        createNumericAttribute(Messages.get("wlan.tx_dropped"),Messages.get("WLAN TX dropped"),  true),
                        createNumericAttribute(Messages.get("lan.rx_dropped"),Messages.get("LAN RX dropped"),  true),
                        createNumericAttribute(Messages.get("lan.tx_dropped"),Messages.get("LAN TX dropped"),  true),
                        createNumericAttribute(Messages.get("wlan.tx_retries"),Messages.get("WLAN TX retries"),  true),
                        createNumericAttribute(Messages.get("wlan.rx_crypts"),Messages.get("WLAN RX crypt errors"),  true),
                        createStringAttribute(Messages.get("apMac"),Messages.get("AP MAC address")),
                        createStringAttribute(Messages.get("netrole"),Messages.get("Network role")),
                        createStringAttribute("security",Messages.get("Security")),
                        createStringAttribute(Messages.get("countrycode"),Messages.get("Country code"))
                };
                // Because put replaces the existing value, a later entry with the same name
                // overwrites an earlier one.
                Map<String, DeviceAttribute> m = new HashMap<String, DeviceAttribute>();
                for (DeviceAttribute attr : attrs) {
                    m.put(attr.getName(),  attr);
                }
                return m;
            }

}
