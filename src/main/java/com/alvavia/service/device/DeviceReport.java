/*
 * Answers a device attribute query in memory. query reads the per-device stats map from the
 * DeviceService and wraps each entry in a DeviceInfo. It then drops entries the filter rejects,
 * sorts the rest by the ordered sort keys and turns each into a row. PredicateFactory compiles the
 * filter tree into Commons Collections predicates once per query, and its leaf predicates rest on
 * rangePredicate, comparatorFor and toComparable. setFilter, addOrder and addAttribute only record
 * settings, so they must be called before query for the settings to apply.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.util.HsqlFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Predicate;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.util.StopWatch;

import unnamed.Messages;

public class DeviceReport extends DeviceAttributeQuery {

    private static LogProvider log = Logging.getLogProvider(DeviceReport.class);

    /**
     * Supplies the device-to-stats map read at the start of every query.
     */
    DeviceService source;

    /**
     * Compiles a Filter tree recursively into predicates over DeviceInfo objects; as an inner
     * class it reaches the report's rangePredicate and toComparable.
     */
    protected class PredicateFactory {

        /**
         * Property filters become leaf predicates chosen by operator string, NOT filters invert
         * one child, and other logic filters combine their children. An operator or filter type
         * not handled here throws IllegalArgumentException while the predicate is built, before
         * any device is tested.
         */
        private Predicate createPredicate(final Filter filter) {
            if (filter instanceof Filter.PropertyFilter) {
                final Filter.PropertyFilter propertyFilter = (Filter.PropertyFilter) filter;
                if ("=".equals(propertyFilter.operator)) {
                    // The two numbers bound the comparator result against the filter value: =
                    // accepts only 0, >= accepts 0 or 1, > only 1, <= -1 or 0, and < only -1.
                    return rangePredicate(0, 0, propertyFilter);
                } else if (">=".equals(propertyFilter.operator)) {
                    return rangePredicate(0, 1, propertyFilter);
                } else if (">".equals(propertyFilter.operator)) {
                    return rangePredicate(1, 1, propertyFilter);
                } else if ("<=".equals(propertyFilter.operator)) {
                    return rangePredicate(-1, 0, propertyFilter);
                } else if ("<".equals(propertyFilter.operator)) {
                    return rangePredicate(-1, -1, propertyFilter);
                } else if ("<>".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        // <> is the negation of =, so it also accepts devices whose value is null,
                        // which the = predicate always rejects.
                        final Predicate delegate = rangePredicate(0, 0, propertyFilter);

                        @Override
                        public boolean evaluate(Object object) {
                            return !delegate.evaluate(object);
                        }
                    };
                } else if ("ISNULL".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            // A null value or a string that is empty after trimming counts as
                            // null, so a value of only spaces matches ISNULL.
                            return val == null || val instanceof String && ((String) val).trim().length() == 0;
                        }
                    };
                } else if ("NOTNULL".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            if (val == null) {
                                return false;
                            } else {
                                // Exact inverse of ISNULL: only non-null values that are not blank
                                // strings pass.
                                return !(val instanceof String && ((String) val).trim().length() == 0);
                            }
                        }
                    };
                } else if ("BEGINSWITH".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            // Matching ignores case by upper-casing both sides. A device value
                            // that is not a String never matches, and when it is a String the
                            // filter value must be a String too or the cast throws.
                            return val instanceof String && ((String) val).toUpperCase().startsWith(((String) propertyFilter.value).toUpperCase());
                        }
                    };
                } else if ("ENDSWITH".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            // Same case-insensitive rule as BEGINSWITH, applied to the end of the
                            // value.
                            return val instanceof String && ((String) val).toUpperCase().endsWith(((String) propertyFilter.value).toUpperCase());
                        }
                    };
                } else if ("CONTAINS".equals(propertyFilter.operator)) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            // Same case-insensitive rule as BEGINSWITH, applied anywhere in the
                            // value.
                            return val instanceof String && ((String) val).toUpperCase().contains(((String) propertyFilter.value).toUpperCase());
                        }
                    };
                } else if ("IN".equals(propertyFilter.operator)) {
                    // The IN value must be iterable. Each element is run once through
                    // Filter.compare and toComparable while the predicate is built. A device then
                    // matches only if its value equals one of the results under equals and
                    // hashCode, with no comparator involved.
                    Iterable<Object> iterable = (Iterable<Object>) propertyFilter.value;
                    final Set allowed = new HashSet();
                    for (Object obj : iterable) {
                        Object val = toComparable(Filter.compare(propertyFilter.attribute, obj, propertyFilter.operator));
                        allowed.add(val);
                    }
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Object val = ((DeviceInfo) object).getValue(propertyFilter.attribute);
                            return allowed.contains(val);
                        }
                    };
                }
                throw new IllegalArgumentException(Messages.get("") + propertyFilter.operator + Messages.get("") + filter);
            } else if (filter instanceof Filter.LogicalNOTFilter) {
                return new Predicate() {
                    // The inner predicate is built eagerly, so an invalid child filter fails when
                    // the NOT itself is compiled.
                    final Predicate inner = createPredicate(((Filter.LogicalNOTFilter) filter).getFilter());

                    @Override
                    public boolean evaluate(Object object) {
                        return !inner.evaluate(object);
                    }
                };
            } else if (filter instanceof Filter.LogicFilter) {
                final Filter.LogicFilter logicFilter = (Filter.LogicFilter) filter;

                // Children are compiled up front, in list order, so any invalid child fails before
                // evaluation.
                final List<Predicate> predicates = new ArrayList(logicFilter.getFilters().size());
                for (Filter child : logicFilter.getFilters()) {
                    final Predicate predicate = createPredicate(child);
                    predicates.add(predicate);
                }
                // AND stops at the first false child and is true for an empty child list.
                if (Filter.LogicFilter.AND.equals(logicFilter.getOperator())) {
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            for (Predicate predicate : predicates) {
                                if (!predicate.evaluate(object)) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    };
                } else {
                    // Any operator other than AND is treated as OR. Every child is evaluated with
                    // no early exit, and an empty child list gives false.
                    return new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            boolean result = false;
                            for (Predicate predicate : predicates) {
                                result |= predicate.evaluate(object);
                            }
                            return result;
                        }
                    };
                }
            }
            throw new IllegalArgumentException(Messages.get("") + filter);
        }
    }

    /**
     * Attributes returned per row, in column order; when empty, each row holds only the Device.
     */
    private List<AttributeDescriptor> columns;

    private Filter filter;

    /**
     * Sort keys in the order they were added, mapped to TRUE for ascending and to any other value,
     * null included, for descending.
     */
    private Map<AttributeDescriptor, Boolean> sortOrder;

    /**
     * Only STRING, NUMERIC and DATE attributes can be compared, and any other data type throws.
     * Nulls sort before every non-null value. Other values are compared with compareTo, so a
     * mismatch such as a String against a BigDecimal throws IllegalArgumentException wrapping the
     * original exception.
     */
    private Comparator<Object> comparatorFor(AttributeDescriptor attribute) {
        switch (attribute.getDataType()) {
            case STRING:
            case NUMERIC:
            case DATE:
                return new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        if (lhs == null) return (rhs == null) ? 0 : -1;
                        if (rhs == null) return (lhs == null) ? 0 : 1;
                        if (lhs instanceof Comparable && rhs instanceof Comparable) {
                            try {
                                return ((Comparable) lhs).compareTo(rhs);
                            } catch (Exception e) {
                                throw new IllegalArgumentException(String.format(Messages.get(""), lhs, lhs.getClass().getSimpleName(), rhs, rhs.getClass().getSimpleName()), e);
                            }
                        }
                        throw new IllegalArgumentException(String.format(Messages.get(""), lhs, rhs));
                    }
                };
        }
        throw new IllegalArgumentException(Messages.get("") + attribute);
    }

    // Matches values whose comparison result against the filter value lies within [negative, positive]
    private Predicate rangePredicate(int negative, int positive, Filter.PropertyFilter propertyFilter) {
        // A null bound with a non-null filter value means the value could not be converted, for
        // example a DATE string that is not a relative offset. That case yields a predicate that
        // matches nothing.
        final Comparable bound = toComparable(propertyFilter);
        if (bound == null && propertyFilter.value != null) {
            return new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    return false;
                }
            };
        }
        // If both the bound and the filter value are null, the comparator ranks every non-null
        // value above null and gives cmp 1. Then > and >= keep all devices with a value, while =,
        // < and <= keep none.
        final int min = negative;
        final int max = positive;
        final AttributeDescriptor attribute = propertyFilter.attribute;
        final Comparator comparator = comparatorFor(attribute);
        return new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                Object val = ((DeviceInfo) object).getValue(attribute);
                // Devices without a value never match a range, whatever the operator.
                if (val == null)
                    return false;
                int cmp = comparator.compare(val, bound);
                return min <= cmp && cmp <= max;
            }
        };
    }

    /**
     * Converts the filter value to the type the device values are compared with. For NUMERIC
     * attributes, a String becomes a BigDecimal (a malformed number throws) and a Device becomes
     * its id. Any other NUMERIC value, and any value for a type other than DATE, is returned
     * unchanged by the final cast.
     */
    private Comparable<?> toComparable(Filter.PropertyFilter value) {
        if (value.attribute.getDataType() == AttributeDescriptor.DeviceAttributeDataType.NUMERIC) {
            if (value.value instanceof String) {
                try {
                    return new BigDecimal((String) value.value);
                } catch (Exception e) {
                    throw new IllegalArgumentException(String.format(Messages.get(""), value.value, value.attribute.getName()), e);
                }
            } else if (value.value instanceof Device) {
                return ((Device) value.value).getId();
            }
        } else if (value.attribute.getDataType() == AttributeDescriptor.DeviceAttributeDataType.DATE) {
            if (value.value instanceof String) {
                // Relative time offset from now: sign, hours, minutes, seconds
                String strVal = Messages.get("([+-])(\\d+):(\\d+):(\\d+)");
                Pattern p = Pattern.compile(strVal);
                Matcher m = p.matcher((String) value.value);
                // Example: a match with sign -, 1 hour, 30 minutes and 0 seconds gives extra =
                // ((1*60+30)*60+0)*1000 = 5,400,000 ms, a bound 90 minutes before now. The clock
                // is read once when the predicate is built, not per device.
                if (m.find()) {
                    String sign = m.group(1);
                    int h = Integer.parseInt(m.group(2));
                    int mm = Integer.parseInt(m.group(3));
                    int s = Integer.parseInt(m.group(4));
                    long extra = (((h * 60L + mm) * 60) + s) * 1000;
                    if (Messages.get("-").equals(sign)) {
                        extra *= -1;
                    }
                    return new Date(System.currentTimeMillis() + extra);

                }
                // A string that does not match yields null, which rangePredicate turns into a
                // predicate that matches nothing.
                return null;
            } else if (value.value instanceof Date) {

            } else {
                // Date values bypass this return and reach the final cast unchanged; any other
                // kind of DATE value gives null.
                return null;
            }
        }
        return (Comparable<?>) value.value;
    }

    /**
     * Pairs a device with its stats so that one lookup serves both field properties and collected
     * attribute values.
     */
    private class DeviceInfo {

        final Device device;
        final DeviceService.StatsList stats;

        DeviceInfo(Device device, DeviceService.StatsList stats) {
            this.device = device;
            this.stats = stats;
        }

        /**
         * Field properties are read as bean properties named after the attribute. Other attributes
         * come from the stats, keyed by name, and are null when absent. A collected attribute
         * whose type is neither NUMERIC nor STRING throws.
         */
        public Object getValue(AttributeDescriptor attribute) {
            Object value = null;
            if (isFieldProperty(attribute)) {
                try {
                    value = PropertyUtils.getProperty(device, attribute.getName());
                    // The status is replaced by its ordinal written as a String, so status filters
                    // and sorts compare that text, not the enum.
                    if (attribute == DeviceAttributeDef.mcStatusAttribute) {
                        value = "" + device.getMcStatus().ordinal();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(Messages.get("") + attribute, e);
                }
            } else {
                com.alvavia.mc.device.DeviceAttributeValue deviceAttributeValue = stats.attributeValues.get(attribute.getName());
                if (deviceAttributeValue != null) {
                    switch (attribute.getDataType()) {
                        case NUMERIC:
                            value = deviceAttributeValue.getNumValue();
                            break;
                        case STRING:
                            value = deviceAttributeValue.getValue();
                            break;
                        default:
                            throw new IllegalArgumentException(Messages.get("") + deviceAttributeValue.getAttribute());
                    }
                }
            }
            return value;
        }
    }

    private static boolean isFieldProperty(AttributeDescriptor attribute) {
        return AttributeDescriptor.DeviceAttributeCategory.FIELDPROPERTY == attribute.getCategory();
    }

    /**
     * Starts with no filter, no columns and no sort keys, so an unconfigured query returns every
     * device in map order, one Device per row.
     */
    public DeviceReport(DeviceService source) {
        super(null, null, null);
        filter = null;
        columns = new ArrayList<AttributeDescriptor>();
        sortOrder = new LinkedHashMap<AttributeDescriptor, Boolean>();
        this.source = source;
    }

    @Override
    public List<Object[]> query() {
        StopWatch watch = new StopWatch(Messages.get(""));
        watch.start();

        // The stats map is read again on every call, and its iteration order is the order rows
        // keep when no sort key is set.
        Map<Device, DeviceService.StatsList> stats = source.getStatsMap();
        List<DeviceInfo> info = new ArrayList<DeviceInfo>(stats.size());
        for (Map.Entry<Device, DeviceService.StatsList> entry : stats.entrySet()) {
            info.add(new DeviceInfo(entry.getKey(), entry.getValue()));
        }

        if (filter != null) {
            PredicateFactory factory = new PredicateFactory();
            Predicate predicate = factory.createPredicate(filter);
            // Non-matching entries are removed in place through the iterator.
            for (Iterator<DeviceInfo> iter = info.iterator(); iter.hasNext(); ) {
                if (!predicate.evaluate(iter.next())) {
                    iter.remove();
                }
            }
        }

        if (!sortOrder.isEmpty()) {
            Comparator<DeviceInfo> comparator = new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo left, DeviceInfo right) {
                    // Keys are tried in insertion order and the first non-zero comparison decides;
                    // its sign is flipped unless the key maps to TRUE.
                    for (Map.Entry<AttributeDescriptor, Boolean> stringBooleanEntry : sortOrder.entrySet()) {
                        Comparator<Object> comparator = comparatorFor(stringBooleanEntry.getKey());
                        Object leftValue = left.getValue(stringBooleanEntry.getKey());
                        Object rightValue = right.getValue(stringBooleanEntry.getKey());
                        // Values of the attribute named ipaddr are converted by
                        // HsqlFunctions.sortableIpAddress before comparing, so they must be
                        // Strings.
                        if ("ipaddr".equals(stringBooleanEntry.getKey().getName())) {
                            leftValue = HsqlFunctions.sortableIpAddress((String) leftValue);
                            rightValue = HsqlFunctions.sortableIpAddress((String) rightValue);
                        }
                        int result = comparator.compare(leftValue, rightValue);
                        if (result != 0) {
                            return Boolean.TRUE.equals(stringBooleanEntry.getValue()) ? result : result * -1;
                        }
                    }
                    return 0;
                }
            };

            // Collections.sort is stable, so devices equal on every key keep the map's order.
            Collections.sort(info, comparator);
        }

        List<Object[]> list = new ArrayList<Object[]>(info.size());
        if (!columns.isEmpty()) {
            for (DeviceInfo deviceInfo : info) {
                // Each row holds the column values in the order addAttribute was called.
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    Object value = deviceInfo.getValue(columns.get(i));
                    row[i] = value;
                }
                list.add(row);
            }
        } else {
            for (DeviceInfo deviceInfo : info) {
                list.add(new Object[] {deviceInfo.device});
            }
        }

        watch.stop();
        log.info(watch.shortSummary());

        return list;
    }

    @Override
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public void addOrder(AttributeDescriptor name, Boolean order) {
        // Adding the same attribute again replaces its direction but keeps its first position in
        // the key order.
        sortOrder.put(name, order);
    }

    @Override
    public void addAttribute(AttributeDescriptor name) {
        columns.add(name);
    }

}
