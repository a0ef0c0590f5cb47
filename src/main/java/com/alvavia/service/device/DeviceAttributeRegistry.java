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

        public DeviceAttributeRegistry() {
            attributesByName = createAttributes();
        }

        public static class UoM {
              public UoM( final String sym, final String atr, final BigDecimal cf, final Long up) {
                  name = sym;
                  symbol = atr;
                  scale = cf;
                  limit = up;
              }
              public final String name;
              public final String symbol;
              public final BigDecimal scale;
              public final Long limit;
        }

        private static UoM[] defaultUnits =
            new UoM[] {
                       new UoM(Messages.get(""),Messages.get(""), new BigDecimal(8), 1000L),
                       new UoM(Messages.get(""),Messages.get(""), BigDecimal.ONE, 1000L),
                       new UoM(Messages.get(""),Messages.get(""), new BigDecimal(8), null),
                       new UoM(Messages.get(""),Messages.get(""), BigDecimal.ONE, null)
            };

            private static UoM[] alternateUnits =
                new UoM[] {
                           new UoM(Messages.get(""),Messages.get(""), BigDecimal.ONE, 1000L),
                           new UoM(Messages.get(""),Messages.get(""), BigDecimal.ONE, null)
                };

        public static final Map<UoM[],String> unitLabels = new HashMap<UoM[],String>() {{
            put(defaultUnits, Messages.get(""));
            put(alternateUnits,Messages.get(""));
        }};

            Map<String, DeviceAttribute> attributesByName;

            private static final Map<String, UoM[]> unitsByName = new HashMap<String, UoM[]>() {{
                put(Messages.get(""), defaultUnits);
                put(Messages.get(""), defaultUnits);
                put(Messages.get(""), defaultUnits);
                put(Messages.get(""), defaultUnits);
            }};

            public static UoM[] getUnits(DeviceAttribute2 a) {
                UoM[] u = unitsByName.get(a.getName());
                if(u==null) {
                    if(a.getName().endsWith(Messages.get(""))) {
                        unitsByName.put(a.getName(), defaultUnits);
                        u = defaultUnits;
                    }
                    else if(a.getName().endsWith(Messages.get("")) ||
                            a.getName().endsWith(Messages.get(""))) {
                        unitsByName.put(a.getName(), alternateUnits);
                        u = alternateUnits;
                    } else {
                        unitsByName.put(a.getName(), new UoM[0]);
                    }
                }
                return u;
            }

            private DeviceAttribute createNumericAttribute(String string, String string1, boolean trx) {
                DeviceAttribute a = new DeviceAttribute(string,
                        DeviceAttribute2.DeviceAttributeDataType.NUMERIC, DeviceAttribute2.DeviceAttributeCategory.RUNTIME,
                        trx
                        );
                a.setDescription(string1);
                return a;
            }

            public DeviceAttribute getAttribute(String string) {
                DeviceAttribute a = attributesByName.get(string);
                if (a != null) {
                    return a;
                }
                DeviceAttribute2.DeviceAttributeDataType t = DeviceAttribute2.DeviceAttributeDataType.NUMERIC;

                for(String s: new String[] { "", Messages.get(""), Messages.get("") }) {
                    if(s.equals(string)) {
                        t = DeviceAttribute2.DeviceAttributeDataType.STRING;
                    }
                }
                boolean tots = false;
                if((string.endsWith(Messages.get("")) || string.endsWith(Messages.get("")) ||
                        string.endsWith(Messages.get("")) || string.contains(Messages.get(""))) && !string.endsWith(Messages.get("")))
                    tots = true;
                return new DeviceAttribute(string, t, DeviceAttribute2.DeviceAttributeCategory.RUNTIME,
                        tots);
            }

            private DeviceAttribute createStringAttribute(String string, String string1) {
                DeviceAttribute a = new DeviceAttribute(string,
                        DeviceAttribute2.DeviceAttributeDataType.STRING, DeviceAttribute2.DeviceAttributeCategory.RUNTIME,  false);
                a.setDescription(string1);
                return a;
            }

            public static boolean isTimeSeries(DeviceAttribute2 a) {
                return a.getName().toLowerCase().endsWith("");
            }

            public boolean isAggregated(DeviceAttribute2 a) {
                DeviceAttribute b = attributesByName.get(a.getName());
                return b!=null && b.isUpTimeAgg();
            }
            private Map<String, DeviceAttribute> createAttributes() {
                DeviceAttribute[] attrs = new DeviceAttribute[] {
                        createNumericAttribute("",Messages.get(""), false),
                        createNumericAttribute("",Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute("",Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), true),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""), false),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createNumericAttribute(Messages.get(""),Messages.get(""),  true),
                        createStringAttribute(Messages.get(""),Messages.get("")),
                        createStringAttribute(Messages.get(""),Messages.get("")),
                        createStringAttribute("",Messages.get("")),
                        createStringAttribute(Messages.get(""),Messages.get(""))
                };
                Map<String, DeviceAttribute> m = new HashMap<String, DeviceAttribute>();
                for (DeviceAttribute attr : attrs) {
                    m.put(attr.getName(),  attr);
                }
                return m;
            }

}
