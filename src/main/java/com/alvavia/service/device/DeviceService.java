/*
 * Keeps an in-memory cache of devices, attribute descriptors and each device's latest stats,
 * backed by a database reached through the nested DeviceEntityManager, whose methods wrap each
 * EntityManager call in a transaction. afterPropertiesSet fills the caches at startup: attributes
 * first, then every device with stats seeded from the config cache, then stored custom attribute
 * values. Later, storeStats, saveDevice, onDeviceUpdate and purgeStaleDevices keep the maps and
 * the database in step. The cacheEnabled flag picks the path: when set, lookups, queries and stats
 * stay in memory; when clear, stats go to the database at most about once a minute per device and
 * lookups hit the database.
 */
package com.alvavia.service.device;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.Device.MCStatus;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.DeviceConfigurationCacheJson;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.device.archive.WlanClientCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.hibernate.jdbc.Work;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import unnamed.Messages;

/**
 * A service that keeps a cache of devices and their stats table.
 */
public class DeviceService implements InitializingBean, EventLogService.EventListener
{

    private static LogProvider log = Logging.getLogProvider(DeviceService.class);

    /**
     * Holds one device's latest stats: the report time and the attribute values keyed by attribute
     * name.
     */
    public class StatsList
    {
        /**
         * Time of the report these values came from; may be null, as in the empty entry saveDevice
         * creates.
         */
        Date lastStatsTime;
        public Map<String, DeviceAttributeValue> attributeValues;

        public StatsList(Date lastStatsTime, Map<String, DeviceAttributeValue> attributeValues)
        {
            this.lastStatsTime = lastStatsTime;
            this.attributeValues = attributeValues;
        }
    }

    /**
     * Source of saved per-device config attribute values; afterPropertiesSet reads it for managed
     * devices when config attributes exist, so it must be set before then in that case.
     */
    public WlanClientCache configCache;
    /**
     * Latest stats per device; re-putting after a remove makes the passed instance the map key,
     * since put on an existing key keeps the old key object.
     */
    private Map<Device, StatsList> statsByDevice = new ConcurrentHashMap<Device, StatsList>();
    /**
     * Maps a hardware address to a device id; entries can go stale when a device's address
     * changes, which getDeviceByHwaddr checks for.
     */
    private Map<String, Long> idsByHwaddr = new ConcurrentHashMap<String, Long>();
    /**
     * Notified, in list order, of each device update after the caches and database have been
     * updated.
     */
    private List<DeviceGroupTrigger> updateTriggers;
    /**
     * Device instances by id, filled at startup and by saveDevice; findDevicesByHwaddr and the
     * custom value load resolve devices through it.
     */
    private Map<Long, Device> devicesById = new ConcurrentHashMap<Long, Device>();
    /**
     * Descriptors resolved by getAttribute, keyed by name only, so a hit is returned whatever
     * category is asked for.
     */
    private Map<String, AttributeDescriptor> attributesByName = new ConcurrentHashMap<String, AttributeDescriptor>();
    /**
     * When true, stats are kept only in memory and lookups and queries use the caches.
     */
    public boolean cacheEnabled = false;
    private final DeviceEntityManager entityManager;

    // Things that touch the EntityManager that need to be transactional boundary
    public static class DeviceEntityManager
    {
        @PersistenceContext
        private EntityManager entityManager;

        /**
         * Names of attributes created in transactions that have not yet completed; other callers
         * wait on these names so they read the committed row instead of creating a second one.
         */
        private Map<String, DeviceAttribute> pendingAttributes = new ConcurrentHashMap<String, DeviceAttribute>();

        /**
         * Returns the stored attribute of this name or creates it. The method holds this object's
         * monitor, which wait(1000) releases. A caller whose name is pending retries each second
         * and throws on the check where counter has reached 21, after about 21 seconds. A new
         * attribute is flushed at once so its row is inserted, and its name stays pending until
         * the surrounding transaction commits or rolls back, when afterCompletion drops it.
         */
        @Transactional
        public synchronized DeviceAttribute getOrCreateAttribute(final String name)
        {
            int counter = 0;

            // First loop: await on pending attributes creation from another
            // transaction
            while (true)
            {
                if (!pendingAttributes.containsKey(name))
                {
                    break;
                }
                if (counter++ > 20)
                {
                    throw new RuntimeException(Messages.getMessage(""));
                }
                try
                {
                    wait(1000); // lets other names through while the creating transaction completes
                }
                catch (Exception ex)
                {
                }
            }

            synchronized (this)
            {
                DeviceAttribute attr;
                // This lookup also finds a name whose creating transaction has just completed, so
                // the waiting caller reuses that row.
                attr = DeviceAttribute.findAttributeByNameOrNull(entityManager, name);
                if (attr == null)
                {
                    // New attribute, register the name until the transaction completes
                    DeviceAttributeRegistry registry = new DeviceAttributeRegistry();
                    attr = registry.getAttribute(name);
                    this.entityManager.persist(attr);
                    this.entityManager.flush();
                    // Registered after the flush, so a name is only pending once its insert has
                    // been sent.
                    pendingAttributes.put(name, attr);
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
                    {
                        public void afterCompletion(int arg0)
                        {
                            DeviceEntityManager.this.pendingAttributes.remove(name);
                        }
                    });
                }
                return attr;
            }
        }

        /**
         * Merges a detached device into the persistence context and flushes so the update is sent
         * before the transaction ends.
         */
        @Transactional
        public void mergeDevice(Device device)
        {
            this.entityManager.merge(device);
            this.entityManager.flush();
        }

        @Transactional
        public List<Device> findAllDevices()
        {
            List<Device> all = this.entityManager.createQuery(Messages.getMessage("select d from Device d")).getResultList();
            return all;
        }

        @Transactional
        public List<DeviceAttribute> findAttributes(DeviceAttributeCategory category)
        {
            List<DeviceAttribute> all;
            if (category != null)
            {
                all = DeviceAttribute.findAttributesByCategory(this.entityManager, category);
            }
            else
            {
                all = DeviceAttribute.findAllAttributes(this.entityManager);
            }
            return all;

        }

        /**
         * Returns devices whose status is managed or error; deleted and any other statuses are
         * left out.
         */
        @Transactional
        public List<Device> findActiveDevices()
        {
            String hql = Messages.getMessage("select d from Device d where d.mcStatus = :managed or d.mcStatus = :error");
            javax.persistence.Query query = this.entityManager.createQuery(hql)
                    .setParameter(Messages.getMessage("managed"), MCStatus.MANAGED)
                    .setParameter(Messages.getMessage("error"), MCStatus.ERROR);
            List<Device> all = query.getResultList();
            return all;
        }

        /**
         * Deletes a device with native SQL, removing attribute values, group links and event log
         * rows before the device row itself, so no rows referring to the device remain when it
         * goes.
         */
        @Transactional
        public void deleteDevice(Device d)
        {
            javax.persistence.Query query = this.entityManager
                    .createNativeQuery(Messages.getMessage("DELETE FROM device_attr_value WHERE device_id = :deviceId"))
                    .setParameter(Messages.getMessage("deviceId"), d.getId());
            query.executeUpdate();
            query = entityManager.createNativeQuery(Messages.getMessage("DELETE FROM Device_DeviceGroup WHERE device_id = :deviceId"))
                    .setParameter(Messages.getMessage("deviceId"), d.getId());
            query.executeUpdate();
            query = entityManager.createNativeQuery(Messages.getMessage("DELETE FROM EventLog WHERE device_id = :deviceId"))
                    .setParameter(Messages.getMessage("deviceId"), d.getId());
            query.executeUpdate();
            query = entityManager.createNativeQuery(Messages.getMessage("DELETE FROM Device WHERE device_id = :deviceId"))
                    .setParameter(Messages.getMessage("deviceId"), d.getId());
            query.executeUpdate();
        }

        @Transactional
        public List<Device> findDevicesByHwaddr(String hwaddr)
        {
            List<Device> all = this.entityManager
                    .createQuery(Messages.getMessage("select d from Device d where d.hwaddr = ?1"))
                    .setParameter(1, hwaddr).getResultList();
            return all;
        }

        /**
         * Looks up one device by hardware address with Hibernate query cache hints; no match gives
         * null, and more than one match makes getSingleResult throw.
         */
        @Transactional
        public Device findDeviceByHwaddr(String hwaddr)
        {
            try
            {
                String hql = Messages.getMessage("select d from Device d where d.hwaddr = ?1");
                Query query = this.entityManager.createQuery(hql).setParameter(1, hwaddr);
                query.setHint(Messages.getMessage("org.hibernate.cacheable"), true);
                query.setHint(Messages.getMessage("org.hibernate.cacheMode"), Messages.getMessage("NORMAL"));
                Device all = (Device) query.getSingleResult();
                return all;
            }
            catch (NoResultException ex)
            {
                return null;
            }
        }

        @Transactional
        public DeviceAttribute findAttributeByName(String name)
        {
            DeviceAttribute da = DeviceAttribute.findAttributeByNameOrNull(entityManager, name);
            return da;
        }

        /**
         * Writes every value of the stats list as a row in one JDBC batch on the session's
         * connection, then sets the device's lastStatsTime with a bulk update. Returns without
         * writing when the device row no longer exists. Values are copied into a list first so the
         * batch indexes a fixed order.
         */
        @Transactional
        public void saveStats(final Device d, final StatsList sl)
        {
            final List<DeviceAttributeValue> values = new ArrayList<DeviceAttributeValue>(sl.attributeValues.values());
            Device device = this.entityManager.find(Device.class, d.getId());
            if (device == null)
            {
                // Device was deleted
                return;
            }

            org.hibernate.jdbc.Work saveValues = new Work()
            {
                public void execute(Connection connection) throws SQLException
                {
                    // suppressClose is true, so the template leaves the session's connection open
                    // for the rest of the transaction.
                    JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
                    String sql = Messages.getMessage("INSERT INTO device_attr_value (ctime, value, num_value, num_value_delta, device_attr_id, device_id) VALUES (?, ?, ?, ?, ?, ?)");
                    template.batchUpdate(sql, new BatchPreparedStatementSetter()
                    {
                        public int getBatchSize()
                        {
                            return values.size();
                        }

                        public void setValues(PreparedStatement ps, int i) throws SQLException
                        {

                            ps.setTimestamp(1, new java.sql.Timestamp(values.get(i).getCreatedDate().getTime()));
                            ps.setString(2, values.get(i).getValue());
                            // A missing numeric value or delta is stored as zero rather than null.
                            ps.setBigDecimal(3, values.get(i).getNumValue() == null ? BigDecimal.ZERO : values.get(i)
                                    .getNumValue());
                            ps.setBigDecimal(
                                    4,
                                    values.get(i).getNumValueDelta() == null ? BigDecimal.ZERO : values.get(i)
                                            .getNumValueDelta());
                            ps.setLong(5, values.get(i).getAttribute().getId());
                            ps.setLong(6, values.get(i).getDevice().getId());
                        }
                    });
                }
            };
            org.hibernate.Session s = (org.hibernate.Session) this.entityManager.getDelegate();
            try
            {
                // Any failure, including SQLException, is rethrown unchecked so the transactional
                // method fails and rolls back.
                saveValues.execute(s.connection());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            // Sets the managed entity's field too; the bulk update below writes the column
            // directly, bypassing the persistence context.
            device.setLastStatsTime(sl.lastStatsTime);
            try
            {
                String hql = Messages.getMessage("update Device d set d.lastStatsTime = ?1 where d = ?2");
                Query q = this.entityManager.createQuery(hql).setParameter(1, sl.lastStatsTime).setParameter(2, device);
                q.executeUpdate();
            }
            catch (PersistenceException pex)
            {
                // Logged with the device and timestamp, then rethrown so the caller's transaction
                // fails.
                log.error(Messages.getMessage("") + device + Messages.getMessage("") + sl.lastStatsTime, pex);
                throw pex;
            }
        }

        /**
         * Reloads the attribute by name so the instance removed is managed by this context; the
         * passed instance may be detached.
         */
        @Transactional
        public void removeAttribute(DeviceAttribute attr)
        {
            DeviceAttribute da = DeviceAttribute.findAttributeByNameOrNull(entityManager, attr.getName());
            entityManager.remove(da);
            entityManager.flush();
        }

        @Transactional
        public List<DeviceAttributeValue> findAttributeValues(DeviceAttribute attr)
        {
            List<DeviceAttributeValue> values = DeviceAttributeValue.findAttributeValuesByAttribute(entityManager,
                    attr);
            return values;
        }

        /**
         * Returns devices marked deleted whose last stats time is before the cutoff; a deleted
         * device with a null lastStatsTime does not satisfy the comparison.
         */
        @Transactional
        public List<Device> findDevicesDeletedBefore(Date cutoff)
        {
            String hql = Messages.getMessage("select d from Device d where d.mcStatus = :status and d.lastStatsTime < :cutoff");
            List<Device> devices = this.entityManager.createQuery(hql).setParameter(Messages.getMessage("status"), MCStatus.DELETED)
                    .setParameter("cutoff", cutoff).getResultList();
            return devices;
        }

        /**
         * Persists, flushes and refreshes so the generated id and database values are on the
         * passed instance; saveDevice relies on the id being set.
         */
        @Transactional
        public void persistDevice(Device d)
        {
            entityManager.persist(d);
            entityManager.flush();
            entityManager.refresh(d);
        }
    }

    /**
     * Event log entries need no action here.
     */
    public void onNewEvent(EventLog evt)
    {
    }

    /**
     * Applies a device change: re-keys the cached stats to the updated instance, merges to the
     * database only when attributes changed, refreshes the address index and then runs every
     * trigger.
     */
    public void onDeviceUpdate(DeviceChangeSet update)
    {
        log.info(Messages.getMessage("") + update.getDevice());
        if (cacheEnabled)
        {
            // make sure the device is returned to the cache
            StatsList sl = statsByDevice.remove(update.getDevice());
            if (sl != null)
            {
                statsByDevice.put(update.getDevice(), sl);
            }
        }
        if (!update.getAttributes().isEmpty())
        {
            log.info(Messages.getMessage("") + update.getDevice());
            entityManager.mergeDevice(update.getDevice());
        }
        // Runs whether or not attributes changed, so an address change is indexed; the old address
        // entry stays and is filtered out by getDeviceByHwaddr.
        idsByHwaddr.put(update.getDevice().getHwaddr(), update.getDevice().getId());
        for (DeviceGroupTrigger trigger : updateTriggers)
        {
            trigger.onDeviceUpdate(update);
        }
    }

    /**
     * Triggers start empty so onDeviceUpdate can loop over them even if setUpdateTriggers is never
     * called.
     */
    public DeviceService(DeviceEntityManager em)
    {
        this.updateTriggers = new ArrayList<DeviceGroupTrigger>();
        this.entityManager = em;
    }

    public void setUpdateTriggers(List<DeviceGroupTrigger> updateTriggers)
    {
        this.updateTriggers = updateTriggers;
    }

    /**
     * Remove devices from mcdb after it has been deleted for some time and no
     * longer updated
     */
    public void purgeStaleDevices()
    {
        // Cutoff is 30 days before now; run on day 140 of the year, a deleted device whose last
        // stats were on day 100 is purged.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -30);

        for (Device device : entityManager.findDevicesDeletedBefore(cal.getTime()))
        {
            try
            {
                // Caches are cleared only after the delete succeeds; a failure is logged and the
                // loop moves to the next device.
                entityManager.deleteDevice(device);
                // Cleanup caches
                idsByHwaddr.remove(device.getHwaddr());
                devicesById.remove(device.getId());
                statsByDevice.remove(device);
            }
            catch (Exception ex)
            {
                log.warn(Messages.getMessage("") + device);
            }
        }
    }

    /**
     * Returns the cached entry, else a new empty entry carrying the device's own lastStatsTime,
     * else null when the device has no stats time. The new entry is not stored in the map, so
     * values added to it are not kept.
     */
    public StatsList getStats(Device d)
    {
        StatsList sl = statsByDevice.get(d);
        if (sl == null && d.getLastStatsTime() != null)
        {
            // Create a dummy stats entry
            sl = new StatsList(d.getLastStatsTime(), new HashMap<String, DeviceAttributeValue>());
        }
        return sl;
    }

    protected Map<Device, StatsList> getStatsMap()
    {
        return statsByDevice;
    }

    /**
     * Resolves each database match to the cached instance with the same id; a device missing from
     * devicesById adds a null.
     */
    public List<Device> findDevicesByHwaddr(String hwaddr)
    {
        List<Device> all = entityManager.findDevicesByHwaddr(hwaddr);
        List<Device> result = new ArrayList<Device>(all.size());
        for (Device purge : all)
        {
            result.add(getDeviceById(purge.getId()));
        }
        return result;
    }

    public List<Device> getManagedDevices()
    {
        return entityManager.findActiveDevices();
    }

    /**
     * Stores a copy of the current stats without runtime attributes as a new report at the
     * device's last stats time. The Date is copied so the entry does not share the device's
     * instance. Because storeStats replaces the cache entry, runtime values are dropped from
     * memory too.
     */
    public void snapshotStats(Device d)
    {
        StatsList sl = getStats(d);
        if (sl == null)
        {
            // no stats entry and no last stats time: nothing to snapshot
            return;
        }
        Map<String, DeviceAttributeValue> copy = new HashMap<String, DeviceAttributeValue>(sl.attributeValues);
        // Remove runtime values from snapshot
        for (DeviceAttribute a : entityManager.findAttributes(DeviceAttributeCategory.RUNTIME))
        {
            copy.remove(a.getName());
        }
        // Checked here because a cached entry can exist for a device whose own lastStatsTime is
        // still null, such as one just saved.
        if (d.getLastStatsTime() != null)
        {
            storeStats(d, new Date(d.getLastStatsTime().getTime()), copy);
        }
    }

    /**
     * Removes from the database first; the name cache is cleared only if that succeeds.
     */
    public void deleteAttribute(DeviceAttribute attr)
    {
        entityManager.removeAttribute(attr);
        attributesByName.remove(attr.getName());
    }

    public DeviceAttribute findOrCreateAttribute(String name)
    {
        return entityManager.getOrCreateAttribute(name);
    }

    /**
     * Unlike getStats, never builds a placeholder entry.
     */
    public StatsList getStatsOrNull(Device d)
    {
        return statsByDevice.get(d);
    }

    /**
     * Loads the caches at startup. Attributes are resolved through getAttribute so the name cache
     * is filled. Devices are indexed before custom values are loaded because that step looks each
     * device up by id.
     */
    public void afterPropertiesSet() throws Exception
    {
        List<DeviceAttribute> configAttributes = new ArrayList<DeviceAttribute>();
        List<DeviceAttribute> customAttributes = new ArrayList<DeviceAttribute>();
        for (DeviceAttribute attr : entityManager.findAttributes(null))
        {
            if (attr.getCategory() == DeviceAttributeCategory.CONFIG)
            {
                configAttributes.add((DeviceAttribute) getAttribute(attr.getName(), null));
            }
            if (attr.getCategory() == DeviceAttributeCategory.CUSTOM)
            {
                customAttributes.add((DeviceAttribute) getAttribute(attr.getName(), null));
            }
        }
        List<Device> devices = entityManager.findAllDevices();
        for (Device d : devices)
        {
            Map<String, DeviceAttributeValue> values = new HashMap<String, DeviceAttributeValue>();
            // Hack: don't override devices that got a more recent stats report
            // before this method was called
            if (!statsByDevice.containsKey(d))
            {
                // Config values are prefetched only for managed devices and only when some config
                // attribute exists; names absent from the cache entry are skipped, so a device can
                // start with an empty map.
                if (d.getMcStatus().isManaged() && !configAttributes.isEmpty())
                {
                    // Try to prefetch saved attributes
                    DeviceConfigurationCacheJson.DeviceEntryJson entry = configCache.getConfigCache().optDevice(
                            d.getHwaddr());
                    if (entry != null)
                    {
                        Map<String, String> attributes = entry.getAttributeValues();
                        for (DeviceAttribute attr : configAttributes)
                        {
                            String value = attributes.get(attr.getName());
                            // don't add empty bindings
                            if (value != null)
                            {
                                values.put(attr.getName(),
                                        new DeviceAttributeValue(attr, d, value, d.getLastStatsTime()));
                            }
                        }
                    }
                }
                // Each entry uses the device's stored lastStatsTime, which may be null.
                statsByDevice.put(d, new StatsList(d.getLastStatsTime(), values));
            }
            // Indexing runs for every device, including those whose stats were already present.
            idsByHwaddr.put(d.getHwaddr(), d.getId());
            devicesById.put(d.getId(), d);
        }

        // Populate DeviceAttributeValues for custom attributes
        for (DeviceAttribute attr : customAttributes)
        {
            for (DeviceAttributeValue value : entityManager.findAttributeValues(attr))
            {
                // Each stored custom value's device is expected among the loaded devices, so
                // getStats returns its cached entry.
                Device d = getDeviceById(value.getDevice().getId());
                StatsList sl = getStats(d);
                // Points the value at the cached descriptor so values share one instance per
                // attribute.
                value.setAttribute(attr);
                sl.attributeValues.put(attr.getName(), value);
            }
        }
    }

    /**
     * A null category gives the built-in definitions plus all stored attributes; FIELDPROPERTY
     * gives only the built-ins; any other category gives only stored attributes of that category.
     */
    public List<AttributeDescriptor> listAttributes(DeviceAttributeCategory category)
    {
        List<AttributeDescriptor> attrs = new ArrayList<AttributeDescriptor>();
        if (category == null || category == DeviceAttributeCategory.FIELDPROPERTY)
        {
            attrs.addAll(Arrays.asList(DeviceAttributeDef.values()));
        }
        if (category != DeviceAttributeCategory.FIELDPROPERTY)
        {
            attrs.addAll(entityManager.findAttributes(category));
        }
        return attrs;
    }

    /**
     * Checks the name cache, then the built-in definitions when the category is null or
     * FIELDPROPERTY, then the database when it is not FIELDPROPERTY; a found descriptor is cached,
     * a miss is not, so it is looked up again next time.
     */
    public AttributeDescriptor getAttribute(String name, DeviceAttributeCategory category)
    {
        AttributeDescriptor attr = attributesByName.get(name);
        if (attr == null && (category == null || category == DeviceAttributeCategory.FIELDPROPERTY))
        {
            attr = DeviceAttributeDef.findByName(name);
        }
        if (attr == null && category != DeviceAttributeCategory.FIELDPROPERTY)
        {
            attr = entityManager.findAttributeByName(name);
        }
        if (attr != null)
        {
            attributesByName.put(name, attr);
        }
        return attr;
    }

    /**
     * Reads only the cache; unlike getStats it does not fall back to the device's own field.
     */
    public Date getLastStatsTime(Device d)
    {
        StatsList stats = statsByDevice.get(d);
        if (stats != null)
        {
            return stats.lastStatsTime;
        }
        return null;
    }

    /**
     * Stores stats into cache and into DB
     */
    public void storeStats(Device d, Date timestamp, Map<String, DeviceAttributeValue> values)
    {
        // This is not entirely thread safe
        StatsList sl = new StatsList(timestamp, values);
        statsByDevice.put(d, sl);

        if (!cacheEnabled)
        {
            // Example: with last stats written at 10:00:00, a report at 10:00:30 is kept only in
            // memory and one at 10:01:05 is written. The check uses the time before it is updated
            // below.
            if (d.getLastStatsTime() == null || d.getLastStatsTime().getTime() < System.currentTimeMillis() - 60000)
            {
                entityManager.saveStats(d, sl);
                // Set and merged after saveStats so the detached device carries the new time too.
                d.setLastStatsTime(sl.lastStatsTime);
                entityManager.mergeDevice(d);
            }
        }
        else
        {
            // Update in-memory timestamp for the in mem-cache
            d.setLastStatsTime(sl.lastStatsTime);
        }

    }

    public Device getDeviceById(Long id)
    {
        Device d = devicesById.get(id);
        return d;
    }

    /**
     * Frontline persist method for saving devices. Adds the saved device to
     * the caches.
     */
    public void saveDevice(Device device)
    {
        // persistDevice refreshes the instance, so the id is read right after; a null id throws
        // and leaves the caches untouched.
        entityManager.persistDevice(device);
        if (device.getId() == null)
        {
            throw new IllegalStateException(Messages.getMessage("") + device);
        }
        // Add id to cache
        devicesById.put(device.getId(), device);
        idsByHwaddr.put(device.getHwaddr(), device.getId());
        if (cacheEnabled)
        {
            // Removed first so the new instance becomes the map key and any older stats for an
            // equal device are dropped.
            this.statsByDevice.remove(device);
            // Pre-populate an empty stats entry
            this.statsByDevice.put(device, new StatsList(null, new HashMap<String, DeviceAttributeValue>()));
        }
    }

    /**
     * With the cache on, the report reads from this service's maps; otherwise the query uses the
     * nested manager's EntityManager directly.
     */
    public DeviceAttributeQuery newQuery()
    {
        if (cacheEnabled)
        {
            return new DeviceReport(this);
        }
        else
        {
            return new DeviceAttributeQuery(entityManager.entityManager, null, null);
        }
    }

    /**
     * With the cache on, answers only from memory and returns null on a miss without asking the
     * database; the address is compared again because an index entry can point at a device whose
     * address has since changed.
     */
    public Device getDeviceByHwaddr(String hwaddr)
    {
        if (cacheEnabled)
        {
            Long id = idsByHwaddr.get(hwaddr);
            if (id != null)
            {
                Device d = getDeviceById(id);
                if (d != null && hwaddr.equals(d.getHwaddr()))
                {
                    return d;
                }
            }
            return null;
        }
        else
        {
            return entityManager.findDeviceByHwaddr(hwaddr);
        }
    }

    /**
     * Clears only stats; device and attribute caches stay.
     */
    public void clearStats()
    {
        statsByDevice.clear();
    }

    /**
     * Returns devices matching the filter, always excluding deleted ones by comparing the status
     * attribute with the DELETED ordinal; a caller's filter is joined to that test with and. Each
     * row is expected to hold the device in its first column.
     */
    public List<Device> findDevices(Filter filter)
    {
        DeviceAttributeQuery query = newQuery();
        Filter notDeletedFilter = Filter.compare(DeviceAttributeDef.mcStatusAttribute,
                String.valueOf(MCStatus.DELETED.ordinal()), "<>");

        if (filter == null)
        {
            filter = notDeletedFilter;
        }
        else
        {
            filter = DeviceAttributeQuery.Filter.and(Arrays.asList(filter, notDeletedFilter));
        }
        query.setFilter(filter);

        List<Object[]> rows = query.query();
        List<Device> devices = new ArrayList<Device>(rows.size());
        for (Object[] row : rows)
        {
            devices.add((Device) row[0]);
        }
        return devices;
    }

}
