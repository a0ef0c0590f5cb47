/*
 * Serves device attribute data from an in-memory stats cache kept by the injected DeviceService.
 * When a device has no cached stats it falls back to JPA queries, and it writes values, attribute
 * definitions and settings through the EntityManager. Device reports enter through applyChanges,
 * which turns each reported string into a DeviceAttributeValue via createValue, converts
 * uptime-aggregated counters into per-interval deltas, feeds numeric values to the
 * DeviceAttributeArchive and replaces the device's cache entry. Readers such as getAttributeValue,
 * loadAttributes and getAttributeValues consult the same cache, and field-property attributes are
 * read straight from Device bean properties. Cached value maps are not edited in place: each write
 * copies the current map, changes the copy and stores it back with storeStats.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceAttributeRegistry.UoM;
import com.alvavia.service.device.DeviceService.StatsList;
import com.alvavia.service.device.archive.DeviceAttributeArchive;
import com.alvavia.service.device.archive.DeviceAttributeArchive.AggregationLevel;
import com.alvavia.service.device.archive.PingStatsStore.PingStatsRecord;
import com.alvavia.service.system.SystemSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

import unnamed.Messages;

/**
 * Device attribute service implementation (EAV specific)
 */
public class DeviceAttributeServiceImpl implements DeviceDataService {
    /**
     * Used for every JPA lookup, persist and removal here; applyValue and setAttributeSettings
     * flush through it before updating the stats cache, so the database change is sent first.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private static LogProvider log = Logging.getLogProvider(DeviceAttributeServiceImpl.class);

    @Autowired(required = true)
    protected SystemSettings systemSettings;

    /**
     * Acts as the per-device stats cache (getStats, getStatsOrNull, storeStats, getStatsMap) and
     * as the registry of attribute definitions (getAttribute, listAttributes,
     * findOrCreateAttribute); it also supplies queries and the client configuration cache.
     */
    @Autowired(required = true)
    private DeviceService statsCache;

    /**
     * Set only by the constructor; receives numeric values through record, and supplies the
     * aggregation levels and buffer sizes.
     */
    private DeviceAttributeArchive aggregationConfig;

    @Override
    public List<AttributeDescriptor> getAttributes() {
        // Reads every attribute definition from the database, not the cache, and keeps only those
        // whose archived flag is TRUE; a null flag counts as not archived.
        List<AttributeDescriptor> result = new ArrayList<AttributeDescriptor>();
        for (DeviceAttribute attr : DeviceAttribute.findAllAttributes(entityManager))
            if (Boolean.TRUE.equals(attr.isArchived()))
                result.add(attr);

        return result;
    }

    /**
     * Sets one numeric value by hand: merges it into the cached map, records the change on a new
     * change set, publishes it to the event log and passes it to the archive.
     */
    @Override
    public void setNumericAttribute(Device device, AttributeDescriptor attr2, BigDecimal value) {
        // Only DeviceAttribute descriptors are accepted, and the next check rejects
        // uptime-aggregated ones, whose values must go through the counter-delta logic in
        // createValue.
        if (!(attr2 instanceof DeviceAttribute))
            throw new IllegalArgumentException(Messages.get("") + attr2.getClass());

        DeviceAttribute attr = (DeviceAttribute) attr2;
        if (attr.isUpTimeAgg())
            throw new IllegalArgumentException(Messages.get("") + attr);

        // Without cached stats, or without a lastStatsTime, the merge starts from an empty map and
        // the store is made with a null time.
        StatsList oldStats = statsCache.getStats(device);
        Date time = null;
        Map<String, DeviceAttributeValue> values = Collections.emptyMap();
        if (null != oldStats && null != oldStats.lastStatsTime) {
            time = oldStats.lastStatsTime;
            values = new HashMap<String, DeviceAttributeValue>(oldStats.attributeValues);
        }

        // The new value goes into a fresh copy so that values still holds the previous entry,
        // which supplies the old number for the change set below.
        Map<String, DeviceAttributeValue> newStats = new HashMap<String, DeviceAttributeValue>(values);
        // The number is stored as its string form and stamped with the device's own lastStatsTime.
        DeviceAttributeValue value2 = new DeviceAttributeValue(attr, device, value+"", device.getLastStatsTime());
        newStats.put(attr.getName(), value2);

        statsCache.storeStats(device, time, newStats);

        DeviceChangeSet changeSet = new DeviceChangeSet(device);
        // A value set for the first time is recorded as a change from null.
        DeviceAttributeValue oldVal = values.get(attr.getName());
        if (oldVal != null)
            changeSet.recordChange(attr2, oldVal.getNumValue(), value);
        else changeSet.recordChange(attr2, null, value);

        ServiceLocator.getEventLogService().notifyDeviceUpdate(changeSet);

        //Store and process aggregates
        aggregationConfig.record(value2);
    }

    /**
     * Apply reported values to the change set and store them in the stats cache
     * @param changeSet changeSet
     * @param values values
     */
    @Override
    public void applyChanges(DeviceChangeSet changeSet, Map<String, String> values) {
        Device dev = changeSet.getDevice();
        // Times the whole report; the summary is logged only when processing reaches the end, not
        // on the early return below.
        StopWatch watch = new StopWatch(Messages.get("") + dev);
        watch.start();

        // essid and wlanOpmode are removed from values and set on the change set as device
        // properties, so they never become stats entries; values must therefore be a mutable map
        // whenever these keys are present.
        applyStat(changeSet, "essid", "essid", values);
        applyStat(changeSet, "wlanOpMode", "wlanOpmode", values);

        // One timestamp is shared by every value built from this report, by the cache entry and by
        // the change set.
        Date time = new Date();
        StatsList oldStats = statsCache.getStats(dev);
        Map<String, DeviceAttributeValue> oldValues = Collections.emptyMap();

        // The reported uptime in seconds is required: a missing key raises RuntimeException in
        // getLongParam and a non-numeric one raises NumberFormatException. It becomes the interval
        // length passed to createValue.
        long timeFactor = getLongParam(values, "uptime");

        if (oldStats != null && oldStats.lastStatsTime != null)
        {
            oldValues = new HashMap<String, DeviceAttributeValue>(oldStats.attributeValues);

            // If the reported uptime in milliseconds is shorter than the time since the cached
            // stats, the device has restarted in between and timeFactor stays the full uptime; for
            // example, uptime 120 against 300 seconds elapsed gives 120000 < 300000.
            if (timeFactor * 1000 < (time.getTime() - oldStats.lastStatsTime.getTime()))
            {
                //System reboot
                log.info(String.format(Messages.get(""), timeFactor,
                        (time.getTime() - oldStats.lastStatsTime.getTime()) / 1000));
            }
            else
            {
                // Otherwise timeFactor becomes the device-side seconds since the cached report:
                // uptime 3600 with a cached uptime of 3300 gives 300.
                DeviceAttributeValue uptime = oldValues.get("uptime");
                if (uptime != null && uptime.getNumValue() != null)
                {
                    timeFactor -= uptime.getNumValue().longValue();
                    // A non-advancing uptime means a repeated or stale report; returning here
                    // leaves the cache, the archive and the change set timestamp untouched.
                    if (timeFactor <= 0) {
                        //Uptime did not advance since the cached stats
                        log.warn(String.format(Messages.get(""),
                                dev, timeFactor, uptime.getNumValue().longValue()));
                        return;
                    }
                }
            }
        }
        // The new map replaces the cached one wholesale, so an attribute absent from this report
        // is dropped unless the rollover loop below carries it over.
        Map<String, DeviceAttributeValue> statMap = new HashMap<String, DeviceAttributeValue>();


        for (Iterator<Map.Entry<String, String>> it = values.entrySet().iterator();
             it.hasNext();)
        {
            Map.Entry<String, String> entry = it.next();
            DeviceAttributeValue oldValue = oldValues.get(entry.getKey());
            // Each value is resolved against the previous entry of the same name, which supplies
            // its attribute and the counter used for uptime-aggregated deltas.
            DeviceAttributeValue aValue = createValue(changeSet, entry.getKey(), entry.getValue(), time, oldValue, timeFactor);
            statMap.put(entry.getKey(), aValue);
        }

        // Attributes flagged with rolloverValues keep their last value when a report omits them;
        // the copy is restamped with the new time.
        for (DeviceAttributeValue oldaAttributeValue : oldValues.values()){
            if (!values.containsKey(oldaAttributeValue.getAttribute().getName())
                    && Boolean.TRUE.equals(oldaAttributeValue.getAttribute().getRolloverValues())){
                statMap.put(oldaAttributeValue.getAttribute().getName(),
                        new DeviceAttributeValue(oldaAttributeValue.getAttribute(), changeSet.getDevice(),
                                oldaAttributeValue.getValue(), time));
            }
        }

        statsCache.storeStats(dev, time, statMap);

        //Track the AP reported by the device
        String apMac = values.get("apMac");
        // An apMac equal to the device's own hardware address is ignored, so a device is not
        // registered as its own client.
        if (apMac != null && !apMac.equals(dev.getHwaddr()))
        {
            statsCache.configCache.addClient(dev.getHwaddr(), apMac);
        }

        // Set only on a full run; the early return above leaves the change set without this
        // timestamp.
        changeSet.timestamp = time;
        watch.stop();
        log.info(watch.shortSummary());
    }

    /**
     * Get current attribute value (based on cache)
     * @param dev device
     * @param attribute attribute
     * @return current value for attribute
     */
    @Override
    public AttributeValue getAttributeValue(Device dev, AttributeDescriptor attribute)
    {
        // On a cache miss, stored attributes fall back to the database, while field properties are
        // still read from the Device itself with null stats.
        StatsList stats = statsCache.getStatsOrNull(dev);
        if (stats == null && attribute.getCategory() != DeviceAttributeCategory.FIELDPROPERTY)
            return DeviceAttributeValue.findDeviceAttributeValueByDeviceAndAttribute(entityManager, dev, (DeviceAttribute) attribute);

        return getValueFromStats(dev, attribute, stats);
    }

    private void applyStat(DeviceChangeSet changeSet, String paramName, String attr, Map<String, String> values)
    {
        // The parameter name must be a known DeviceAttributeDef. It is checked before values is
        // looked at, so an unknown name fails even when the key is absent.
        DeviceAttributeDef prop = DeviceAttributeDef.findByName(paramName);
        if (prop == null)
        {
            throw new IllegalArgumentException(String.format(Messages.get(""), paramName));
        }

        // Nothing happens when the report lacks the key.
        if (values.containsKey(attr))
        {
            String val = values.remove(attr);
            changeSet.setAttribute(prop, val);
        }
    }

    /**
     * Get attributes list (based on cache)
     * @param category category to filter on
     * @return return list of defined attributes
     */
    @Override
    public List<AttributeDescriptor> getAttributesByCategory(DeviceAttributeCategory category)
    {
        // Served entirely by the cache, unlike getAttributes, which queries the database.
        return statsCache.listAttributes(category);
    }

    public DeviceAttributeServiceImpl(DeviceAttributeArchive aggregationConfig){
        this.aggregationConfig = aggregationConfig;
    }

    /**
     * Accumulates a running sum and count per attribute; getAttributeValues replaces the sum with
     * the average before returning it, so getValue yields an average.
     */
    private class TotalValue implements AttributeValue
    {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        final DeviceAttribute attribute;
        private TotalValue(DeviceAttribute attr){this.attribute = attr;}
        private void addValue(BigDecimal value){this.total = total.add(value); this.count++;}

        @Override
        public AttributeDescriptor getAttribute() {  return attribute; }

        @Override
        public Object getValue() { return total; }
    }

    /**
     * Averages each requested attribute's numeric values over the devices that have cached stats;
     * devices without stats and values without a number are skipped rather than counted as zero.
     */
    @Override
    public List<AttributeValue> getAttributeValues(List<Device> devices, List<AttributeDescriptor> attributes) {
        if (null != attributes && !attributes.isEmpty()) {
            List<TotalValue> totals = new ArrayList<TotalValue>(attributes.size());

            // Each descriptor must be a DeviceAttribute; one bad entry fails the whole call before
            // any device is read.
            for (AttributeDescriptor attr : attributes)
                if (!(attr instanceof DeviceAttribute))
                    throw new IllegalArgumentException(Messages.get("") + attr);
                else totals.add(new TotalValue((DeviceAttribute)attr));

            for(Device device : devices){
                StatsList stats = statsCache.getStatsOrNull(device);
                if (null == stats) continue;

                for(TotalValue aTotal : totals){
                    DeviceAttributeValue value = stats.attributeValues.get(aTotal.attribute.getName());
                    if (null != value && null != value.getNumValue()) {
                        aTotal.addValue(value.getNumValue());
                    }
                }
            }
            // Floor division keeps the scale of the sum: values 3 and 4 give 7 / 2, returned as 3.
            // An attribute seen on no device keeps total ZERO.
            for(TotalValue aTotal : totals)
                if (aTotal.count > 0)
                    aTotal.total = aTotal.total.divide(BigDecimal.valueOf(aTotal.count), RoundingMode.FLOOR);

            // Results follow the order of the attributes argument.
            return new ArrayList<AttributeValue>(totals);
        }

        // Reached only for a null or empty attributes list.
        throw new IllegalArgumentException(Messages.get(""));
    }

    /**
     * Persists or deletes a single value, then mirrors the change into the device's cache entry if
     * one exists.
     */
    @Override
    @Transactional
    public void applyValue(AttributeValue attrVal) {
        if (null == attrVal) throw new IllegalArgumentException(Messages.get(""));
        if (!(attrVal instanceof DeviceAttributeValue))
            throw new IllegalArgumentException(Messages.get("")
                    + attrVal.getClass().getName() + Messages.get(""));

        DeviceAttributeValue value = (DeviceAttributeValue) attrVal;
        Device device = value.getDevice();

        // A non-empty string means save and an empty or null one means delete; a value with no id
        // and no text changes nothing in the database.
        if (StringUtils.hasLength(value.getValue())) {
            //Attach the managed device instance before persisting
            value.setDevice(Device.findDeviceById(entityManager, device.getId()));
            // Replaces the attribute with the managed instance looked up by id, so persist
            // receives managed references for both device and attribute.
            value.setAttribute(entityManager.find(DeviceAttribute.class, value.getAttribute().getId()));
            entityManager.persist(value);
        }
        else if (value.getId() != null) entityManager.remove(value);

        // Flushed before the cache is touched, so a database failure surfaces before the cached
        // copy changes.
        entityManager.flush();

        // Devices with no cached stats are left uncached; reads for them fall back to the
        // database.
        StatsList list = statsCache.getStats(device);
        if (null != list) {
            AttributeDescriptor attr = value.getAttribute();
            // The cached value is rebuilt with the cache's own definition of that name and with
            // the device's lastStatsTime, while the map as a whole keeps the list's existing
            // lastStatsTime.
            AttributeDescriptor actualDefinition = statsCache.getAttribute(
                    attr.getName(), null);
            Map<String, DeviceAttributeValue> newMap = new HashMap<String, DeviceAttributeValue>(list.attributeValues);
            newMap.remove(attrVal.getAttribute().getName());

            // Deleting a value removes it from the cached map as well.
            if (StringUtils.hasLength(value.getValue())) {
                value = new DeviceAttributeValue((DeviceAttribute) actualDefinition, value.getDevice(), value.getValue(),
                        value.getDevice().getLastStatsTime());
                newMap.put(attrVal.getAttribute().getName(), value);
            }

            statsCache.storeStats(device, list.lastStatsTime, newMap);
        }
    }

    @Transactional
    @Override
    public void clearAttribute(AttributeDescriptor attr2)
    {
        if (null == attr2)
        {
            throw new IllegalArgumentException(Messages.get(""));
        }

        // Looked up by name, so any descriptor whose name matches a stored attribute selects it.
        DeviceAttribute localAttr = DeviceAttribute.findAttributeByNameOrNull(entityManager, attr2.getName());

        // Every stored value of the attribute is removed before the attribute itself, and one
        // flush writes both; cached stats are not touched here.
        for (AttributeValue val : DeviceAttributeValue.findAttributeValuesByAttribute(entityManager, localAttr))
        {
            entityManager.remove(val);
        }

        entityManager.remove(localAttr);
        entityManager.flush();
    }


    /**
     * Runs one query over the selected attributes and appends each result row to the output in the
     * order the query returns them.
     */
    @Override
    public void fillSearchResult(List<AttributeDescriptor> uiSelectedAttributes,
                                 Filter configFilter,
                                 SortField[] sortedBy,
                                 DeviceSearchResult outputSearchResult) {
        StopWatch watch = new StopWatch(Messages.get(""));
        watch.start();

        DeviceAttributeQuery query = statsCache.newQuery();
        Map<String, AttributeDescriptor> allAttrs =
                new HashMap<String, AttributeDescriptor>(uiSelectedAttributes.size());

        for (AttributeDescriptor attr : uiSelectedAttributes)
        {
            query.addAttribute(attr);
            allAttrs.put(attr.getName(), attr);
        }

        // Sorting is applied only for fields that name one of the selected attributes; other sort
        // fields are ignored.
        if (sortedBy != null)
            for (SortField field : sortedBy)
            {
                AttributeDescriptor sortAttr = allAttrs.get(field.getName());
                if (sortAttr != null)
                    query.addOrder(sortAttr, field.getAscending());
            }

        // Devices whose mcStatus equals the DELETED ordinal are always excluded, and a caller's
        // filter is ANDed with this condition rather than replacing it.
        Filter f = Filter.compare(DeviceAttributeDef.mcStatusAttribute,
                Device.MCStatus.DELETED.ordinal() + "", "<>");

        if (null != configFilter)
            configFilter = Filter.and(Arrays.asList(f, configFilter));
        else
            configFilter = f;

        query.setFilter(configFilter);

        List<Object[]> objects = query.query();
        for (Object[] record : objects)
        {
            outputSearchResult.addRow(record);
        }

        watch.stop();
        log.info(watch.shortSummary());
    }

    @Override
    @Transactional
    public void setArchiveBufferSizes(Map<String, Integer> keyValues) throws JSONException {
        // Only keys already present in the stored JSON settings are updated; a key in keyValues
        // with no stored entry is not added to the JSON, yet it is still passed to the archive
        // below.
        JSONObject json = new JSONObject(systemSettings.getAttributeArchiveBufferSettings());

        for(Iterator it = json.keys();it.hasNext();) {
            String next = it.next().toString();
            JSONObject value = json.getJSONObject(next);
            value.put("size", keyValues.get(next));
            json.put(next, value);
        }


        // The settings are saved through the system service before the live archive buffers are
        // resized.
        systemSettings.setAttributeArchiveBufferSettings(json.toString());

        ServiceLocator.getSystemService().setSettings(systemSettings);
        aggregationConfig.setBufferSizes(keyValues);
    }



    @Override
    @Transactional
    public void refresh() {
        // nothing to refresh
    }


    @Override
    public List<DateAggregationLevel> getAggregationLevels() {
        // Each level is wrapped in an adapter that reads through to it on every call, so later
        // changes to a level show up in the returned list.
        List<AggregationLevel> levels = aggregationConfig.getLevels();
        List<DateAggregationLevel> ret = new ArrayList<DateAggregationLevel>(levels.size());

        for (final AggregationLevel level: levels){
            ret.add(new DateAggregationLevel() {
                @Override
                public long getInterval() {
                    return level.getInterval();
                }

                @Override
                public String getName() {
                    return level.getName();
                }

                @Override
                public int getMaxRecords() {
                    return level.getMaxRecords();
                }
            });


        }
        return ret;
    }

    /**
     * Parses the named report value as a long; a missing key throws RuntimeException.
     */
    private long getLongParam(Map<String, String> values, String name) {
        String val = values.get(name);
        if (val == null)
            throw new RuntimeException(String.format(Messages.get(""), name));
        return new Long(val);
    }

    @Override
    @Transactional
    public DeviceAttribute createAttribute(String name, DeviceAttributeDataType type, DeviceAttributeCategory category,
                                           boolean rollover, String description)
    {
        // Custom attributes ignore the given name and get the next customN name from
        // nextCustomName.
        if (category == DeviceAttributeCategory.CUSTOM)
        {
            name = nextCustomName();
        }

        DeviceAttribute attr = new DeviceAttribute(name, type, category, rollover);
        attr.setRolloverValues(rollover);
        // New attributes start unarchived, so getAttributes omits them until setAttributeSettings
        // marks them archived.
        attr.setArchived(false);
        if (description != null)
            attr.setDescription(description);
        entityManager.persist(attr);
        entityManager.flush();

        return attr;
    }

    /**
     * For FIELDPROPERTY attributes, the attribute name is read as a bean property of the Device
     * through PropertyUtils and wrapped in a DeviceAttributeValueMockImpl; other categories come
     * from the cached map, or null when stats is null.
     */
    private AttributeValue getValueFromStats(Device dev, AttributeDescriptor attribute, StatsList stats)
    {
        if (DeviceAttributeCategory.FIELDPROPERTY == attribute.getCategory())
        {
            Object value = null;

            //lastStatsTime is taken from the cached stats rather than from the device
            if ("lastStatsTime".equals(attribute.getName())  && stats != null) {
                value = stats.lastStatsTime;
            }
            else try
            {
                // Any reflection failure, such as a name with no matching getter, is logged and
                // yields null instead of a wrapped value.
                value = PropertyUtils.getProperty(dev, attribute.getName());
            }
            catch (Exception e)
            {
                log.error(String.format(Messages.get(""),
                        attribute.getName(), dev), e);
                return null;
            }
            // A null property value is still wrapped, so callers get an AttributeValue whose
            // getValue is null.
            return new DeviceAttributeValueMockImpl(attribute, value);
        }
        else if (stats != null)
           return stats.attributeValues.get(attribute.getName());
        else return null;
    }

    @Override
    public	PingStatsRecord[] getPingStats(String aggregationLevel, Device device, AttributeDescriptor attribute) {
        if (!(attribute instanceof DeviceAttribute))
            throw new IllegalArgumentException(Messages.get("") + attribute.getClass());

        DeviceAttribute attr = (DeviceAttribute) attribute;
        // Levels are matched by exact name; a failed read yields an empty array rather than an
        // exception, while an unknown level name throws IllegalArgumentException.
        for (AggregationLevel level : aggregationConfig.getLevels()){
            if (level.getName().equals(aggregationLevel)){
                try {
                    return level.readRecords(device, attr);
                } catch (Exception e){
                    return new PingStatsRecord[]{};
                }
            }
        }

        throw new IllegalArgumentException(Messages.get("Unknown interval period: ") + aggregationLevel);
    }

    /**
     * Derives the next custom name from the largest existing one: with custom9 and custom10
     * present, the set's last element is custom10, its suffix parses to 10 and the result is
     * custom11; with none, it returns custom1.
     */
    private String nextCustomName() {
        String maxCustomName  = "custom";
        long value = 0;

        // Two distinct descriptors with the same name compare as equal, so the set keeps only one
        // of them.
        SortedSet<AttributeDescriptor> set = new TreeSet<AttributeDescriptor>(new Comparator<AttributeDescriptor>(){
            @Override
            public int compare(AttributeDescriptor o1, AttributeDescriptor o2) {
                if (o1 == o2) return 0;

                // shorter names first so that custom9 sorts before custom10
                int byLength = o1.getName().length() - o2.getName().length();
                if (byLength != 0) return byLength;

                return o1.getName().compareTo(o2.getName());
            }
        });
        set.addAll(getAttributesByCategory(DeviceAttributeCategory.CUSTOM));
        if (!set.isEmpty()){
           String last = set.last().getName();
            // indexOf accepts "custom" anywhere in the name, but the number is parsed from
            // everything after the first six characters; a non-numeric remainder throws
            // NumberFormatException.
            if (last.indexOf(maxCustomName) > -1){
                value = Long.parseLong(last.substring(maxCustomName.length()));
            }
        }

        maxCustomName += (++value);

        return maxCustomName;
    }

    /**
     * Builds one value from a reported string. The attribute comes from the previous cached value,
     * else from the RUNTIME definitions, else a new definition is created once the name passes the
     * character check.
     */
    private DeviceAttributeValue createValue(DeviceChangeSet changeSet, String name, String value, Date time,
                                             DeviceAttributeValue oldValue, long timeFactor) {
        DeviceAttribute attr;

        if (null != oldValue) attr = oldValue.getAttribute();
        else {
            if (null == (attr = (DeviceAttribute) statsCache.getAttribute(name, DeviceAttributeCategory.RUNTIME))){
                // Only letters, digits, underscore, dot and hyphen are allowed in a new attribute
                // name.
                if (!name.matches(Messages.get("[A-Za-z0-9_.-]+")))
                    throw new IllegalArgumentException(String.format(Messages.get(""), name));

                attr = statsCache.findOrCreateAttribute(name);
            }
        }

        DeviceAttributeValue ret = new DeviceAttributeValue(attr, changeSet.getDevice(), value, time);

        // Uptime-aggregated attributes report a running counter; the stored number becomes the
        // increase since the last report, and the raw counter is kept in uptimeCount for the next
        // one.
        if (attr.isUpTimeAgg() && ret.getNumValue() != null)
        {
            BigDecimal currentValue = ret.getNumValue();
            BigDecimal prevValue;

            // On the first report prevValue equals currentValue, so the delta is zero.
            if (oldValue != null && oldValue.uptimeCount != null)
            {
                prevValue = oldValue.uptimeCount;
            }
            else prevValue = currentValue;

            BigDecimal diff = currentValue.subtract(prevValue);

            // For a falling counter with prev 1000, current 300 is below 500 and counts as a
            // reset, so the delta is 300; current 800 is not below 500 and gives 0.
            if (diff.compareTo(BigDecimal.ZERO) < 0)
            {
                // a drop below half of the previous count is treated as a counter reset
                if (currentValue.compareTo(prevValue.divide(BigDecimal.valueOf(2), RoundingMode.FLOOR)) < 0)
                    diff = currentValue;
                else diff = BigDecimal.ZERO;
            }

            ret.setNumValue(diff);
            ret.uptimeCount = currentValue;

            // The first unit of measure converts the delta for the value string, while numValue
            // stays the unscaled delta.
            UoM[] uoms = DeviceAttributeRegistry.getUnits(attr);
            if (null != uoms && uoms.length > 0)
            {
                UoM uom = uoms[0];
                if (uom.scale!=null)
                {
                    ret.setNumValue(diff);
                    diff = diff.multiply(uom.scale);
                }
                if (uom.limit!=null)
                {
                    long factor = timeFactor / uom.limit;
                    if (factor > 0)
                    {
                        diff = diff.divide(BigDecimal.valueOf(factor), 2);
                    }
                }
                ret.setValue(String.valueOf(diff.intValue()));
            }
        }

        // Any numeric value, whether a delta or a plain reading, is handed to the archive before
        // unit conversion, so the archive records unscaled numbers.
        if (ret.getNumValue() != null)
        {
            aggregationConfig.record(ret);
            UoM[] uoms = DeviceAttributeRegistry.getUnits(attr);
            if (null != uoms && uoms.length > 0)
            {
                // Converts by the first unit: multiply by scale, then, when limit is set, divide
                // by timeFactor * 1000 / limit.
                UoM uom = uoms[0];
                BigDecimal retValue;
                if (uom.scale!=null)
                {
                    retValue = ret.getNumValue();
                    retValue = retValue.multiply(uom.scale);
                }else retValue = ret.getNumValue();

                if (uom.limit!=null)
                {
                    // Integer division: timeFactor 300 and limit 1000 give 300; a limit above
                    // timeFactor * 1000 gives 0, and then no division happens.
                    long factor = timeFactor * 1000 / uom.limit;
                    if (factor > 0)
                    {
                        // The int argument is a rounding-mode code, not a scale, so the quotient
                        // keeps the dividend's scale and rounds toward positive infinity: 8000 /
                        // 300 yields 27.
                        retValue = retValue.divide(BigDecimal.valueOf(factor), 2);
                    }
                }
                ret.setNumValue(retValue);
                // The string holds only the integer part, truncated toward zero.
                ret.setValue(String.valueOf(retValue.intValue()));
            }
        }
        return ret;
    }

    /**
     * Builds one row per device, with values aligned to the attributes list; cached stats fill
     * rows first, and devices without stats get their non-field-property values from the latest
     * stored records.
     */
    @Override
    public DeviceAttributesList loadAttributes(List<Device> devices, List<AttributeDescriptor> attributes)
    {
        Map<Device, AttributeValue[]> values = new LinkedHashMap<Device, AttributeValue[]>();

        // A null or empty device list means every device that currently has cached stats.
        if (devices == null || devices.isEmpty())
        {
            devices = new ArrayList<Device>(statsCache.getStatsMap().keySet());
        }

        List<Device> missed = new ArrayList<Device>();

        for (Device dev : devices)
        {
            // values is a LinkedHashMap, so rows follow the given device order, and a device
            // listed twice reuses its first array.
            AttributeValue[] val = values.get(dev);
            StatsList stats = statsCache.getStatsOrNull(dev);

            // A device without stats still gets its field-property values in this loop; its other
            // slots stay null until the database pass.
            if (null == stats)
            {
                missed.add(dev);
            }

            if (val == null)
            {
                val = new AttributeValue[attributes.size()];
                values.put(dev, val);
            }
            int i=0;
            for (AttributeDescriptor attr : attributes)
            {
                AttributeValue aval = getValueFromStats(dev, attr, stats);
                val[i] = aval;
                i++;
            }
        }

        // The database is queried only when some device missed the cache and at least one
        // requested attribute is not a FIELDPROPERTY.
        boolean fromStorageNeeded = !missed.isEmpty();
        if (fromStorageNeeded)
        {
            fromStorageNeeded = false;
            for(AttributeDescriptor attr : attributes)
            {
                if (DeviceAttributeCategory.FIELDPROPERTY != attr.getCategory())
                {
                    fromStorageNeeded = true;
                    break;
                }
            }
        }

        if (fromStorageNeeded)
        {
            StopWatch watch = new StopWatch(Messages.get(""));
            watch.start();
            List<DeviceAttributeValue> lastValues = DeviceAttributeValue.findLatestDeviceStats(entityManager,
                    missed, null);
            watch.stop();
            log.info(watch.shortSummary());

            // Caches the slot for each stored attribute, matched by name and category, so the
            // attribute list is scanned once per distinct attribute; values for attributes that
            // were not requested are skipped.
            Map<AttributeDescriptor, Integer> indexes = new HashMap<AttributeDescriptor, Integer>(attributes.size());

            for (DeviceAttributeValue attrVal : lastValues)
            {
                Integer index = indexes.get(attrVal.getAttribute());
                if (index == null)
                {
                    for(int i=0;i<attributes.size();i++)
                    {
                        if (attrVal.getAttribute().getName().equals(attributes.get(i).getName()) &&
                                attrVal.getAttribute().getCategory().equals(attributes.get(i).getCategory()))
                        {
                            index = i;
                            indexes.put(attrVal.getAttribute(), i);
                            break;
                        }
                    }
                }
                if (index != null)
                {
                    // A stored value overwrites the slot for its device.
                    values.get(attrVal.getDevice())[index] = attrVal;
                }
            }
        }

        DeviceAttributesList ret = new DeviceAttributesList();
        ret.attributes = attributes;
        ret.entries = new ArrayList<DeviceAttributesList.Entry>(values.size());

        for (Map.Entry<Device, AttributeValue[]> e : values.entrySet())
        {
            DeviceAttributesList.Entry entry = new DeviceAttributesList.Entry();
            entry.device = e.getKey();
            // Arrays.asList wraps the array without copying, so each entry's list is backed by its
            // row array.
            entry.values = Arrays.asList(e.getValue());
            ret.entries.add(entry);
        }

        return ret;
    }

    @Override
    @Transactional
    public void setAttributeSettings(AttributeDescriptor attribute, String description, boolean archived) {
        // Fails with IllegalArgumentException when no stored attribute has that name.
        DeviceAttribute attr = DeviceAttribute.findAttributeByNameOrNull(entityManager, attribute.getName());
        if (attr == null)
            throw new IllegalArgumentException(Messages.get("") + attribute);
        ((org.hibernate.Session) entityManager.getDelegate()).setReadOnly(attr, false); // the lookup loads it read-only

        attr.setArchived(archived);
        attr.setDescription(description);
        entityManager.flush();

        // The cached definition is updated after the flush, so readers of the cache see the same
        // description and archived flag without a reload.
        DeviceAttribute cached = (DeviceAttribute) statsCache.getAttribute(attribute.getName(), null);
        cached.setDescription(description);
        cached.setArchived(archived);

    }

    /**
     * Wraps a value read from a Device property, or the cached lastStatsTime, so field properties
     * can be returned as AttributeValue without a stored record.
     */
    private class DeviceAttributeValueMockImpl implements AttributeValue
    {
        private AttributeDescriptor attribute;
        private Object value;

        private DeviceAttributeValueMockImpl(AttributeDescriptor attribute, Object value)  {
            this.attribute = attribute;
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public AttributeDescriptor getAttribute() {
            return attribute;
        }

        @Override
        public String toString() {
            // Lists the fields by reflection.
            return new ReflectionToStringBuilder(this).toString();
        }
    }
}
