/*
 * Boots a small Spring context over an in-memory HSQL database and checks device groups and
 * attribute queries through its beans. The context holds the entity manager factory, the settings,
 * a transaction advisor, an auto-proxy creator, the device repository and the group service. Each
 * test gets a fresh context from startServices and loses it in stopServices. The database URL is
 * the same for every test. Tests fetch the repository and group service by bean name and set the
 * repository's cacheEnabled field directly to choose how its calls run.
 */
package com.alvavia.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;
import com.alvavia.service.system.SystemSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.config.java.valuesource.PropertiesValueResolver;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAttributeSourceAdvisor;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * A criteria group selects the devices its filter names, wired as AppContext wires the device services.
 */
public class DeviceGroupServiceImplTest {

    /**
     * Rebuilt before each test and closed after it; tests pull beans from it by name.
     */
    private GenericApplicationContext context;

    @Before
    public void startServices() {
        // Must be set before the factory below is built, because that is when the persistence unit
        // can read the connection URL.
        System.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:deviceGroupServiceImplTest");
        // One factory serves both the emf bean and the transaction manager, so transactional calls
        // and the beans' entity managers share one unit.
        EntityManagerFactory emf = new SeamManagedEntityManagerFactory("mc");

        // the beans AppContext declares for this job, with annotation config and annotation driven transactions
        context = new GenericApplicationContext();
        DefaultListableBeanFactory beans = context.getDefaultListableBeanFactory();
        beans.registerSingleton("emf", emf);
        // Backed by an empty Properties, so no setting value comes from this test.
        beans.registerSingleton("runtimeConfig", new SystemSettings(new PropertiesValueResolver(new Properties())));
        // Reads @Transactional annotations on the proxied beans to decide which calls run in a
        // transaction.
        AnnotationTransactionAttributeSource transactions = new AnnotationTransactionAttributeSource();
        // Registered as a ready-made Advisor bean so the auto-proxy creator finds it and wraps
        // matching beans with the interceptor.
        beans.registerSingleton("transactionAdvisor", new TransactionAttributeSourceAdvisor(
                new TransactionInterceptor(new JpaTransactionManager(emf), transactions)));
        // Adds the processors that handle injection annotations such as @Autowired and, with JPA
        // on the classpath, @PersistenceContext on the beans defined after this.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        RootBeanDefinition proxies = new RootBeanDefinition(DefaultAdvisorAutoProxyCreator.class);
        // Proxies subclass the target class, so a proxied bean can still be cast to its concrete
        // class, as the tests do with DeviceService.
        proxies.getPropertyValues().addPropertyValue("proxyTargetClass", Boolean.TRUE);
        context.registerBeanDefinition("autoProxyCreator", proxies);
        context.registerBeanDefinition("deviceEntityManager",
                new RootBeanDefinition(DeviceService.DeviceEntityManager.class));
        // The repository takes the entity-manager helper bean as its constructor argument,
        // resolved by reference during refresh.
        RootBeanDefinition repository = new RootBeanDefinition(DeviceService.class);
        repository.getConstructorArgumentValues().addGenericArgumentValue(new RuntimeBeanReference("deviceEntityManager"));
        context.registerBeanDefinition("deviceStatisticsRepository", repository);
        // No explicit wiring here; any dependencies the group service declares by annotation come
        // from the processors registered above.
        context.registerBeanDefinition("deviceGroupService", new RootBeanDefinition(DeviceGroupServiceImpl.class));
        // Creates the singletons and applies post-processors and proxies; any wiring failure
        // surfaces here and fails every test.
        context.refresh();
    }

    @After
    public void stopServices() {
        // Closed after each test so the next one builds its beans afresh.
        context.close();
    }

    /**
     * Saves three managed devices and makes a group whose filter asks for hostnames beginning with
     * upper-case TOWER. It expects exactly the two lower-case tower hosts, so the match ignores
     * case and leaves office out.
     */
    @Test
    public void criteriaGroupSelectsTheDevicesItsFilterNames() {
        DeviceService repository = (DeviceService) context.getBean("deviceStatisticsRepository");
        // Set before the saves, so they run with caching on.
        repository.cacheEnabled = true;
        repository.saveDevice(device("00:15:6D:00:00:01", "tower-north"));
        repository.saveDevice(device("00:15:6D:00:00:02", "tower-south"));
        repository.saveDevice(device("00:15:6D:00:00:03", "office"));

        DeviceGroupService groups = (DeviceGroupService) context.getBean("deviceGroupService");
        // createCriteriaGroup takes the filter in its JSON form, built from the hostname
        // descriptor, the value and the operator.
        String filter = new DeviceFilter(DeviceAttributeDef.findByName("hostname"), "TOWER", FilterOperator.BEGINSWITH)
                .toJson();
        groups.createCriteriaGroup("towers", filter);

        DeviceGroupView group = groups.findDeviceGroupByName("towers");
        // Hostnames go into a set, so the check does not depend on the order getDevices returns.
        Set<String> names = new HashSet<String>();
        List<Device> devices = group.getDevices();
        for (Device d : devices) {
            names.add(d.getHostname());
        }
        // The size check catches duplicates or extra devices that the set checks below cannot see.
        assertEquals(2, devices.size());
        assertTrue(names.contains("tower-north"));
        assertTrue(names.contains("tower-south"));
    }

    /**
     * Registers a dynamic-proxy listener that records each callback's method name, then renames a
     * group. After the first create, the rename shows up as a remove followed by a create.
     */
    @Test
    public void renamedGroupIsAnnouncedAgain() {
        DeviceGroupService groups = (DeviceGroupService) context.getBean("deviceGroupService");
        final List<String> events = new ArrayList<String>();
        groups.addListener((DeviceGroupService.DeviceGroupEventListener) Proxy.newProxyInstance(getClass()
                .getClassLoader(), new Class[] { DeviceGroupService.DeviceGroupEventListener.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // A proxied method that returns int cannot take null, which would fail on
                        // unboxing. So hashCode gets a fixed value, and every other call is
                        // recorded and returns null, which suits the void callbacks.
                        if (method.getName().equals("hashCode")) {
                            return 1;
                        }
                        events.add(method.getName());
                        return null;
                    }
                }));
        // A null filter is enough to create the group.
        groups.createCriteriaGroup("poles", null);
        groups.updateGroupName(groups.findDeviceGroupByName("poles"), "masts");
        // Comparing the exact list also proves that no other listener method was called.
        assertEquals(Arrays.asList("onDeviceGroupCreate", "onDeviceGroupRemove", "onDeviceGroupCreate"), events);
    }

    /**
     * Stores stats for a device that has no stats-cache entry, then updates its IP with the stats
     * cleared and caching on. It checks that both changes reach the stored device.
     */
    @Test
    public void deviceOutsideTheStatsCacheIsUpdatedSnapshotAndStored() {
        DeviceService repository = (DeviceService) context.getBean("deviceStatisticsRepository");
        Device d = device("00:15:6D:00:00:04", "office-east");
        repository.saveDevice(d);
        repository.snapshotStats(d); // no stats entry, no last stats time: nothing to keep

        Date time = new Date();
        // Even an empty value map records the time as the device's last stats time, compared below
        // to the millisecond.
        repository.storeStats(d, time, new HashMap<String, DeviceAttributeValue>());
        assertEquals(time.getTime(), repository.getDeviceByHwaddr(d.getHwaddr()).getLastStatsTime().getTime());

        // Clears the stats first, so onDeviceUpdate meets a device that has no entry while caching
        // is on.
        repository.clearStats();
        repository.cacheEnabled = true;
        DeviceChangeSet change = new DeviceChangeSet(d);
        change.setIpAddress("127.0.24.2");
        repository.onDeviceUpdate(change);
        // Reset before the lookup, so the lookup runs with caching off.
        repository.cacheEnabled = false;
        assertEquals("127.0.24.2", repository.getDeviceByHwaddr(d.getHwaddr()).getIpaddr());
    }

    private static Device device(String hwaddr, String hostname) {
        Device d = new LiteStationDevice(hwaddr, "127.0.0.1", "NanoStation");
        d.setHostname(hostname);
        d.setMcStatus(Device.MCStatus.MANAGED);
        return d;
    }

    /**
     * Covers a relative time filter, and a criteria group whose attribute is deleted after the
     * group is made.
     */
    @Test
    public void criteriaGroupOfARemovedAttributeHasNoDevicesAndRelativeDatesReachBackWeeks() {
        DeviceService repository = (DeviceService) context.getBean("deviceStatisticsRepository");
        repository.cacheEnabled = true;
        Device device = device("00:15:6D:00:00:01", "tower-north");
        device.setLastStatsTime(new Date());
        repository.saveDevice(device);

        // a stats time 600 hours back (25 days) is still before the device's last stats
        assertEquals(1, repository.findDevices(DeviceAttributeQuery.Filter.compare(
                DeviceAttributeDef.findByName("lastStatsTime"), "-600:00:00", ">")).size());

        DeviceGroupService groups = (DeviceGroupService) context.getBean("deviceGroupService");
        DeviceAttribute signal = repository.findOrCreateAttribute("signal");
        groups.createCriteriaGroup("strong", new DeviceFilter(signal, "15", FilterOperator.GREATERTHAN).toJson());
        // After the delete, the group's filter names an attribute that no longer exists; the group
        // must then match nothing rather than throw.
        repository.deleteAttribute(signal);
        DeviceGroupView group = groups.findDeviceGroupByName("strong");
        assertTrue(group.getDevices().isEmpty());
        // isMember answers for one device and must agree with the empty device list.
        assertFalse(group.isMember(device));
    }

    /**
     * Persists three devices with signal 10, 30 and 20 straight through an entity manager. It then
     * runs DeviceAttributeQuery four ways: ordered by signal, filtered by signal, ordered
     * descending with whole devices as rows, and an AND with the empty-result filter.
     */
    @Test
    public void attributeQuerySortsAndFiltersByAttributesThatAreNotSelected() {
        DeviceService repository = (DeviceService) context.getBean("deviceStatisticsRepository");
        DeviceAttribute signal = repository.findOrCreateAttribute("signal");
        // Cut to whole seconds, so the stored time has no sub-second part; for example, 1234567 ms
        // becomes 1234000.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        EntityManager em = ((EntityManagerFactory) context.getBean("emf")).createEntityManager();
        em.getTransaction().begin();
        for (String[] d : new String[][] { { "00:15:6D:00:00:01", "tower-north", "10" },
                { "00:15:6D:00:00:02", "tower-south", "30" }, { "00:15:6D:00:00:03", "office", "20" } }) {
            Device device = device(d[0], d[1]);
            device.setLastStatsTime(now);
            em.persist(device);
            // The attribute is looked up through this entity manager, so the value refers to an
            // instance this manager holds rather than the one the repository returned.
            em.persist(new DeviceAttributeValue(em.find(DeviceAttribute.class, signal.getId()), device, d[2], now));
        }
        em.getTransaction().commit();
        AttributeDescriptor hostname = DeviceAttributeDef.findByName("hostname");

        DeviceAttributeQuery query = new DeviceAttributeQuery(em, null, null);
        query.addAttribute(hostname);
        // TRUE sorts ascending here: signal 10, 20, 30 gives tower-north, office, tower-south.
        query.addOrder(signal, Boolean.TRUE);
        query.setFilter(DeviceAttributeQuery.Filter.compare(signal, "0", ">")); // these devices, not the other tests'
        // Each row holds only the selected hostname; signal sets the order without appearing in
        // the row.
        assertEquals("[[tower-north], [office], [tower-south]]", Arrays.deepToString(query.query().toArray()));

        query = new DeviceAttributeQuery(em, null, null);
        query.addAttribute(hostname);
        query.addOrder(hostname, Boolean.TRUE);
        // Signal above 15 keeps 30 and 20; sorted by hostname, office comes before tower-south.
        query.setFilter(DeviceAttributeQuery.Filter.compare(signal, "15", ">"));
        assertEquals("[[office], [tower-south]]", Arrays.deepToString(query.query().toArray()));

        query = new DeviceAttributeQuery(em, null, null);
        // With no attribute added, each row's first element is the Device itself. FALSE sorts
        // descending, so signal 30 (tower-south) comes first and 10 (tower-north) third.
        query.addOrder(signal, Boolean.FALSE);
        List<Object[]> rows = query.query();
        assertEquals("tower-south", ((Device) rows.get(0)[0]).getHostname());
        assertEquals("tower-north", ((Device) rows.get(2)[0]).getHostname());

        query = new DeviceAttributeQuery(em, null, null);
        // One operand always yields nothing, so the whole conjunction is empty even though signal
        // above 15 matches two devices.
        query.setFilter(DeviceAttributeQuery.Filter.and(Arrays.asList(
                DeviceAttributeQuery.Filter.compare(signal, "15", ">"), DeviceAttributeQuery.Filter.EMPTY_RESULT_FILTER)));
        assertTrue(query.query().isEmpty());
        // This entity manager was made here, not by the context, so the test closes it itself.
        em.close();
    }
}
