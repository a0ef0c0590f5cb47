/*
 * Wires the device-management server's services, SSH access, mail, persistence, thread pools, cron
 * jobs and JMX export as container beans, each bean method building its dependencies by calling
 * other bean methods. At startup it compares the stored product version with the packaged one and,
 * when they differ, runs a schema and data migration inside a transaction before recording the new
 * version. It listens for the root context refresh and for configuration-change events, and on
 * either it re-applies the device group policies held in the runtime settings. Scheduled jobs are
 * discovered reflectively from annotated methods and turned into Quartz cron triggers.
 */
package com.alvavia.service;

import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.eventlog.EventLogServiceImpl;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupServiceImpl;
import com.alvavia.service.device.job.SshDeviceConnector.IdentitySource;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactoryJSchImpl;
import com.alvavia.service.device.job.FirmwareUpgradeTask;
import com.alvavia.service.device.job.DeviceContext;
import com.alvavia.service.device.job.DeviceOperationManager;
import com.alvavia.service.device.job.JobScheduler;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.archive.WlanClientCache;
import com.alvavia.service.device.archive.DeviceAttributeArchive;
import com.alvavia.service.device.archive.PingManager;
import com.alvavia.service.device.grouping.DeviceGroupInProgressImpl;
import com.alvavia.service.device.heartbeat.HeartbeatProcessor;
import com.alvavia.service.device.heartbeat.DeviceMessageProcessorImpl;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceAttributeServiceImpl;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.DeviceService.DeviceEntityManager;
import com.alvavia.service.device.DeviceAttributeRegistry;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.DeviceManagerImpl;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceGroupTrigger;
import com.alvavia.service.task.EntityService;
import com.alvavia.service.task.ScheduledTaskDao;
import com.alvavia.service.task.ScheduledTaskService;
import com.alvavia.service.system.InitData;
import com.alvavia.service.system.SystemSettingsProvider;
import com.alvavia.service.system.UpdateManager;
import com.alvavia.service.system.UpdateManager.Version;
import com.alvavia.service.system.SystemSettings;
import com.alvavia.service.system.ConfigEvents.ConfigPropertyChangeEvent;
import com.alvavia.service.system.ConfigEvents.ConfigPropertyChangeEvent.ConfigPropertyName;
import com.alvavia.service.useradmin.PreferenceKeys;
import com.alvavia.service.useradmin.UserManagerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.config.java.annotation.Bean;
import org.springframework.config.java.annotation.Configuration;
import org.springframework.config.java.annotation.Lazy;
import org.springframework.config.java.plugin.context.AnnotationDrivenConfig;
import org.springframework.config.java.plugin.context.MBeanExport;
import org.springframework.config.java.plugin.tx.AnnotationDrivenTx;
import org.springframework.config.java.support.ConfigurationSupport;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

/**
 * No bean is autowired or created lazily by default, so every singleton below is built eagerly
 * when the context starts; transactional annotations and MBean export are switched on for the
 * whole configuration.
 */
@Configuration(defaultAutowire = Autowire.NO,
        defaultLazy = Lazy.FALSE)
@AnnotationDrivenConfig
@AnnotationDrivenTx
@MBeanExport
public abstract class AppContext extends ConfigurationSupport implements ApplicationListener {

    /**
     * Shared with the static nested ProductDescriptor, which logs its startup report through it.
     */
    private static final Logger logger = Logger.getLogger(AppContext.class);

    /**
     * Used by the migration to create the criteria group and by the policy application to resolve
     * groups named in the policies.
     */
    @Bean
    public DeviceGroupService deviceGroupService() {
        return new DeviceGroupServiceImpl();
    }

    /**
     * Shared by the statistics repository and the migration's lookup of the latency attribute.
     */
    @Bean
    protected DeviceEntityManager deviceEntityManager() {
        return new DeviceEntityManager();
    }

    /**
     * Handles two kinds of event; any other event is ignored.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Requiring a null parent limits this to the root context, so refreshes of child contexts
        // do not apply the policies a second time.
        if (event instanceof ContextRefreshedEvent
                && ((ContextRefreshedEvent) event).getApplicationContext().getParent() == null) {

            /*
             * apply device group policies once the root context is refreshed
             */
            applyDeviceGroupPolicies(runtimeConfig().getDeviceGroupPolicies());

        } else if (event instanceof ConfigPropertyChangeEvent) {

            /*
             * the device group policies property changed, apply it again
             */
            ConfigPropertyChangeEvent cpce = (ConfigPropertyChangeEvent) event;

            // Changes to any other configuration property are ignored here.
            if (cpce.propertyName == ConfigPropertyName.deviceGroupPolicies) {
                applyDeviceGroupPolicies(runtimeConfig().getDeviceGroupPolicies());
            }
        }
    }

    @Bean
    public EventLogService eventService() {
        return new EventLogServiceImpl();
    }

    @Bean
    public HeartbeatProcessor deviceMessageProcessor() {
        return new DeviceMessageProcessorImpl();
    }

    /**
     * Feeds schedulerService, which pairs it with the Quartz scheduler.
     */
    @Bean
    protected ScheduledTaskDao schedulerConfig() throws Exception {
        return new ScheduledTaskDao();
    }

    /**
     * Device operations run on the shared task scheduler's thread pool.
     */
    @Bean
    public DeviceOperationManager deviceProxyFactory() {
        return new DeviceOperationManager(taskScheduler());
    }

    @Bean
    public DeviceConfigurationFileManager deviceConfigurationFileManager() {
        // Configuration backups live in a subdirectory of the data directory reported by the
        // system service.
        return new DeviceConfigurationFileManager(new File(dataDirectory(), unnamed.a.a("configBackups")));
    }

    @Bean
    public EntityManagerFactory emf() {
        return new SeamManagedEntityManagerFactory(unnamed.a.a("mc"));
    }

    /**
     * Prototype scope gives each lookup a new upgrade task, while all tasks share the singleton
     * SSH connection factory.
     */
    @Bean(scope = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public FirmwareUpgradeTask deviceFirmwareUpdateJob() {
        return new FirmwareUpgradeTask(sshConnectionFactory());
    }

    /**
     * Built from the packaged product descriptor and the JVM system properties; it is the source
     * of the runtime settings, the data directory, the init data and the packaged version used by
     * the migration.
     */
    @Bean
    public SystemSettingsProvider getSystemService() {
        return new UpdateManager(productDescriptor(), systemProperties());
    }

    /**
     * Prototype scope means each lookup builds a new sender from the settings current at that
     * moment, so a changed mail host or port applies to the next lookup.
     */
    @Bean(scope = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public MailSender mailSender() {

        SystemSettings systemSettings = runtimeConfig();

        final JavaMailSenderImpl sender = new JavaMailSenderImpl();
        Properties props = new Properties();
        props.setProperty(unnamed.a.a("mail.smtp.starttls.enable"), unnamed.a.a("true"));
        props.setProperty(unnamed.a.a("mail.smtp.connectiontimeout"), unnamed.a.a("30000"));

        // Port 465 is treated as implicit SSL and gets an SSL socket factory; any other port, for
        // example 587, relies on the STARTTLS property set above.
        if (465 == systemSettings.getMailPort()) {
            props.put(unnamed.a.a("mail.smtp.socketFactory.port"), systemSettings.getMailPort());
            props.put(unnamed.a.a("mail.smtp.socketFactory.class"), unnamed.a.a("javax.net.ssl.SSLSocketFactory"));
        }
        sender.setJavaMailProperties(props);
        sender.setHost(systemSettings.getMailServerName());
        sender.setPort(systemSettings.getMailPort());

        // Credentials are set only when the user name has non-blank text; a null or blank name
        // leaves the sender unauthenticated.
        if (StringUtils.hasText(systemSettings.getMailUserName())) {
            sender.setUsername(systemSettings.getMailUserName());
            sender.setPassword(systemSettings.getMailPassword());
        }
        return sender;
    }

    @Bean
    public SystemSettings runtimeConfig() {
        return getSystemService().getSettings();
    }

    /**
     * A null or blank policy string clears the triggers by installing an empty list. Any exception
     * is logged and swallowed, so an event handler never fails because of bad policy JSON. Because
     * parsing happens before setUpdateTriggers, a parse failure leaves the previously installed
     * triggers in place.
     */
    private void applyDeviceGroupPolicies(String json) {
        try {
            if (StringUtils.hasText(json)) {
                List triggers = DeviceGroupTrigger.fromPolicies(deviceGroupService(),
                        DeviceGroupPoliciesJson.unmarshal(json));
                deviceStatisticsRepository().setUpdateTriggers(triggers);
            } else {
                deviceStatisticsRepository().setUpdateTriggers(new ArrayList<DeviceGroupTrigger>());
            }
        } catch (Exception e) {
            logger.error(unnamed.a.a(""), e);
        }
    }

    @Bean
    protected ProductDescriptor productDescriptor() {
        return new ProductDescriptor();
    }

    /**
     * Combines the key pair loaded by identitySource with the runtime settings.
     */
    @Bean
    public SshConnectionFactory sshConnectionFactory() {
        return new SshConnectionFactoryJSchImpl(identitySource(), runtimeConfig());
    }

    /**
     * Prototype scope: each provisioning job gets its own context over the shared SSH connection
     * factory.
     */
    @Bean(scope = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public DeviceContext deviceProvisioningJob() {
        return new DeviceContext(sshConnectionFactory());
    }

    /**
     * Chooses the Seam-aware manager only when the first system property is set and the second is
     * absent; otherwise a plain JPA manager is built without being given the factory here.
     */
    @Bean
    public PlatformTransactionManager transactionManager() {
        if (System.getProperty(unnamed.a.a("catalina.base")) != null
                && System.getProperty(unnamed.a.a("ubnt.seam.disabled")) == null) {
            return new SeamAwareJpaTransactionManager(emf());
        } else {
            return new JpaTransactionManager();
        }
    }

    /**
     * Runs once as an eager singleton. When the stored version differs from the packaged one it
     * runs the migration callback and then saves the packaged version, so the next start finds
     * them equal and skips the work. A null stored version is treated as the fixed fallback
     * version. The returned lifecycle listener is the bean object itself.
     */
    @Bean
    protected Object databaseMigration() {
        final DeviceGroupService groupService = deviceGroupService();

        final Version stateVersion;
        String storedProductVersion = runtimeConfig().getVersion();

        if (storedProductVersion != null) {
            stateVersion = new Version(storedProductVersion);
        } else {
            stateVersion = new Version(unnamed.a.a("1.4"));
        }

        // Each step inside the callback below shares the template's transaction, so a failure in
        // any step propagates out of execute.
        final TransactionCallback migration = new TransactionCallback() {

            public Object doInTransaction(TransactionStatus status) {

                // Uses its own EntityManager from the factory, closed at the end of the callback.
                final EntityManager em = emf().createEntityManager();

                // The legacy statements run only for a stored version with major at most 1 and
                // minor below 4, for example 1.3; a stored 1.4 skips them.
                if (stateVersion.major <= 1 && stateVersion.minor < 4) {
                    em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    // When the first statement throws, the two statements in the catch run in its
                    // place.
                    try {
                        em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    } catch (Exception e) {
                        em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                        em.createNativeQuery(unnamed.a.a("")).executeUpdate();
                    }
                    final String sql10 = unnamed.a.a("");
                    em.createNativeQuery(sql10).executeUpdate();

                    // The follow-up statement runs only when this count is positive.
                    final String sql20_check = unnamed.a.a("");
                    Number count = (Number) em.createNativeQuery(sql20_check).getSingleResult();
                    if (count.intValue() > 0) {

                        final String sql20 = unnamed.a.a("");
                        em.createNativeQuery(sql20).executeUpdate();
                    }
                    final String sql30 = unnamed.a.a("");
                    em.createNativeQuery(sql30).executeUpdate();
                }

                // seed initial records when the count query returns none
                Number count = (Number) em.createQuery(unnamed.a.a("select count(u) from User u")).getSingleResult();
                // Seeding happens only on an empty user table: a default realm is inserted, then
                // an active administrator is placed in the realm with the lowest id. Login and
                // password come from system properties, with in-code fallbacks.
                if (count.intValue() == 0) {
                    final Properties systemProperties = systemProperties();
                    em.createNativeQuery(unnamed.a.a("insert into Realm (name) values ('default')")).executeUpdate();
                    em.createNativeQuery(unnamed.a.a("insert into Users (loginId, password, name, active, userGroup, realm_id) values (?, ?, 'Administrator', true, 'ADMIN', (select min(realm_id) from Realm))"))
                            .setParameter(1, systemProperties.getProperty(unnamed.a.a("ubnt.admin.login"), unnamed.a.a("admin")))
                            .setParameter(2, systemProperties.getProperty(unnamed.a.a("ubnt.admin.password"), unnamed.a.a("admin"))).executeUpdate();
                }

                // align runtime attribute datatypes and delete attributes with invalid names
                DeviceAttributeRegistry deviceAttributeRegistry = new DeviceAttributeRegistry();
                // The type check comes before the name check, so an attribute with both a
                // mismatched type and a bad name gets its type corrected and is kept.
                for (final DeviceAttribute attribute : DeviceAttribute.findAttributesByCategory(em,
                        DeviceAttributeCategory.RUNTIME)) {
                    // The registry's descriptor is authoritative; each persisted runtime attribute
                    // is compared against it by name.
                    AttributeDescriptor registeredType = deviceAttributeRegistry.getAttribute(attribute.getName());
                    if (registeredType.getDataType() != attribute.getDataType()) {

                        /*
                         * datatype does not match anymore, change that attribute's datatype
                         */
                        em.refresh(attribute);
                        // The refresh just above reloads the attribute before the change, and the
                        // flush writes each correction at once rather than at commit.
                        attribute.setDataType(registeredType.getDataType());
                        em.flush();

                    } else if (!attribute.getName().matches(unnamed.a.a("[A-Za-z0-9_.-]+"))) {

                        /*
                         * clean up invalid names
                         */
                        logger.warn(unnamed.a.a("") + attribute);

                        // The attribute is reloaded before removal, and the removal is flushed
                        // immediately, just as the type correction is.
                        em.refresh(attribute);
                        em.remove(attribute);
                        em.flush();
                    }
                }

                // persist the runtime attribute if it is not registered yet
                AttributeDescriptor existingAttribute = deviceEntityManager().findAttributeByName("latency");
                // The lookup goes through deviceEntityManager rather than this EntityManager. A
                // missing latency attribute is created as a numeric runtime attribute that is not
                // archived and rolls over its values.
                if (existingAttribute == null) {
                    DeviceAttribute newAttribute = new DeviceAttribute("latency",
                            DeviceAttributeDataType.NUMERIC, DeviceAttributeCategory.RUNTIME, false);
                    newAttribute.setDescription(unnamed.a.a("Latency"));
                    newAttribute.setArchived(Boolean.FALSE);
                    newAttribute.setRolloverValues(Boolean.TRUE);
                    em.persist(newAttribute);
                }

                // create the criteria group if no group matches
                List uiDeviceGroups = DeviceGroup.findDeviceGroupsByNamePattern(em, "All Devices");
                // The criteria group is created through the group service only when no group
                // matches the name.
                if (uiDeviceGroups.isEmpty()) {
                    groupService.createCriteriaGroup("All Devices", null);
                }

                // persist an in-progress group if no group matches
                uiDeviceGroups = DeviceGroup.findDeviceGroupsByNamePattern(em, "In-progress");
                // The in-progress group is persisted and flushed directly through this
                // EntityManager, again only when no group matches.
                if (uiDeviceGroups.isEmpty()) {
                    DeviceGroupInProgressImpl def = new DeviceGroupInProgressImpl("In-progress");
                    em.persist(def);
                    em.flush();
                }

                em.close();

                return null;
            }
        };


        /*
         * if new version then perform database migration and updates
         */
        final Version currentVersion = new Version(getSystemService().getProperties().getProperty("version"));
        // Version equality decides everything: equal versions skip the migration and the settings
        // write entirely.
        if (!currentVersion.equals(stateVersion)) {

            new TransactionTemplate(transactionManager()).execute(migration);

            // Settings are re-read after the migration and saved with the packaged version text.
            SystemSettings settings = runtimeConfig();
            settings.setVersion(currentVersion.text);
            getSystemService().setSettings(settings);

            logger.warn(unnamed.a.a("") + stateVersion.text + unnamed.a.a("") + currentVersion.text + unnamed.a.a(""));
        }
        return new ServerLifecycleListener(deviceProvisioningService());
    }

    @Bean
    public PreferenceKeys userAdminService() {
        return new UserManagerImpl();
    }

    /**
     * Core and maximum sizes are both 30 and the queue is unbounded, so a 31st concurrent task
     * waits in the queue instead of getting a new thread. Allowing core threads to time out lets
     * idle threads end after 10 seconds. Jobs also receive a transaction template over the same
     * transaction manager.
     */
    @Bean
    public JobScheduler taskScheduler() {
        final int POOL_SIZE = 30;
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                POOL_SIZE,
                POOL_SIZE,
                10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        executor.allowCoreThreadTimeOut(true);
        return new JobScheduler(new ConcurrentTaskExecutor(executor), new TransactionTemplate(transactionManager()));
    }

    /**
     * Holds the classpath product properties. Loading them also logs a report of the product,
     * process name, environment variables and system properties.
     */
    public static class ProductDescriptor extends Properties {

        private static final long serialVersionUID = 1L;

        public static final String KEY_PREFIX = "";

        public static final String KEY_SUFFIX = "";

        public ProductDescriptor() {
            Resource resource = new DefaultResourceLoader().getResource(unnamed.a.a("classpath:product.properties"));
            try {
                super.load(resource.getInputStream());
                logger.info(unnamed.a.a(""));
                logger.info(String.format(unnamed.a.a(""),
                        getProperty(unnamed.a.a("")),
                        getProperty("version"),
                        getProperty(unnamed.a.a("")),
                        ManagementFactory.getRuntimeMXBean().getName()));

                logger.info(unnamed.a.a(""));
                Map<String, String> envProperties = System.getenv();
                // Copying the keys into a TreeSet logs the variables in sorted order; the system
                // properties below are sorted the same way.
                for (String key : new TreeSet<String>(envProperties.keySet())) {
                    logger.info(String.format(unnamed.a.a(""), key, envProperties.get(key)));
                }
                final Properties sysprops = System.getProperties();
                for (Object key : new TreeSet<Object>(sysprops.keySet())) {
                    logger.info(String.format(unnamed.a.a(""), (String) key, (String) sysprops.get(key)));
                }
            } catch (IOException e) {
                logger.fatal(unnamed.a.a("") + resource.getDescription());
                setProperty(unnamed.a.a(""), unnamed.a.a(""));
            }
        }

        /**
         * Concatenates three property lookups; a missing key comes back null, and string
         * concatenation then inserts the text "null".
         */
        public String getProductId() {
            return getProperty(unnamed.a.a(""))
                    + getProperty(KEY_SUFFIX)
                    + getProperty(unnamed.a.a(""));
        }
    }

    /**
     * Scans the public methods of JobTriggers; inherited Object methods carry no annotation and
     * are skipped. Each annotated method becomes a method-invoking job with a cron trigger, and
     * the triggers are handed to an unstarted scheduler factory bean that is returned as the bean.
     */
    @Bean(scope = ConfigurableBeanFactory.SCOPE_SINGLETON)
    protected Object jobScheduler() throws ParseException {

        List<Trigger> triggers = new ArrayList<Trigger>();
        JobTriggers jobTriggers = new JobTriggers();

        for (Method method : jobTriggers.getClass().getMethods()) {

            JobTrigger jobAnnotation = method.getAnnotation(JobTrigger.class);
            if (jobAnnotation != null) {

                MethodInvokingJobDetailFactoryBean factory = new MethodInvokingJobDetailFactoryBean();
                // Without an explicit name the job is named after the declaring class and method,
                // for example the JobTriggers class name followed by ".purgeEvents".
                factory.setName(jobAnnotation.name().length() > 0 ? jobAnnotation.name() : method.getDeclaringClass().getName() + "." + method.getName());

                if (Modifier.isStatic(method.getModifiers())) {
                    factory.setStaticMethod(method.getDeclaringClass() + "." + method.getName());
                } else {
                    factory.setTargetObject(jobTriggers);
                    factory.setTargetMethod(method.getName());
                }
                // Non-concurrent jobs are not started again while a previous run of the same job
                // is still going.
                factory.setConcurrent(false);

                JobDetail jobDetail = getObject(factory, JobDetail.class);

                final CronTriggerBean trigger = new CronTriggerBean();

                // A blank cron expression aborts the whole scheduler bean with
                // IllegalArgumentException rather than skipping that job.
                if (jobAnnotation.cronExpression() == null || jobAnnotation.cronExpression().length() == 0) {
                    throw new IllegalArgumentException(unnamed.a.a("") + jobAnnotation.toString());
                }
                trigger.setCronExpression(jobAnnotation.cronExpression());
                trigger.setBeanName(jobDetail.getName());
                trigger.setJobDetail(jobDetail);
                // Completes the trigger's initialisation once the expression, name and job detail
                // are all set.
                trigger.afterPropertiesSet();

                triggers.add(trigger);
            }
        }

        final SchedulerFactoryBean scheduler = new SchedulerFactoryBean();
        scheduler.setTriggers(triggers.toArray(new Trigger[triggers.size()]));

        return scheduler;
    }

    /**
     * Inner class, so each job calls the enclosing configuration's bean methods. Quartz cron
     * fields begin with seconds: "0 0/5 * * * ?" fires every five minutes at second 0, and "15 0/5
     * * * * ?" fires fifteen seconds after it.
     */
    private class JobTriggers {

        @JobTrigger(cronExpression = "0 0/5 * * * ?")
        public void triggerDeviceStatisticsPurge() {
            deviceProvisioningService().adoptDevices(deviceStatisticsRepository().getManagedDevices());
        }

        @JobTrigger(cronExpression = "0 0 * * * ?")
        public void pushDeviceAttributes() {
            SystemSettings settings = runtimeConfig();
            getSystemService().setSettings(settings);
        }

        @JobTrigger(cronExpression = "0 * * * * ?")
        public void runDeviceProvisioning() {
            deviceProvisioningService().reload();
        }

        @JobTrigger(cronExpression = "30 * * * * ?")
        public void archiveAttributes() {
            attributeArchive().commit();
        }

        @JobTrigger(cronExpression = "15 0/5 * * * ?")
        public void updateDeviceAttributes() {
            deviceAttributesService().refresh();
        }

        @JobTrigger(cronExpression = "0 0 3 * * ?")
        public void purgeEvents() {
            eventService().purgeEvents(runtimeConfig().getLogPurgeAfterDays());
        }

        @JobTrigger(cronExpression = "0 30 3 * * ?")
        public void flushDeviceStatistics() {
            deviceStatisticsRepository().purgeStaleDevices();
        }
    }

    @Bean(lazy = Lazy.FALSE,
            scope = ConfigurableBeanFactory.SCOPE_SINGLETON)
    protected Object mbeanExporter() throws Exception {

        MBeanExporter mbeanExporter = new MBeanExporter();
        mbeanExporter.setAutodetect(false);

        final Map<String, Object> beans = new HashMap<String, Object>();
        beans.put(unnamed.a.a("mc:name=jobScheduler"), jobScheduler());
        beans.put(unnamed.a.a("mc:name=runtimeConfig"), runtimeConfig());
        beans.put(unnamed.a.a("mc:name=taskScheduler"), taskScheduler());
        beans.put(unnamed.a.a("mc:name=heartbeatStatistics"), deviceMessageProcessor().getResult());
        mbeanExporter.setBeans(beans);

        return mbeanExporter;
    }

    @Bean(scope = ConfigurableBeanFactory.SCOPE_SINGLETON)
    public DeviceManager deviceProvisioningService() {
        // make sure the identity source bean exists before the device manager
        identitySource();
        return new DeviceManagerImpl(taskScheduler(), eventService(), pingWatchDog());
    }

    @Bean
    public DeviceDataService deviceAttributesService() {
        return new DeviceAttributeServiceImpl(attributeArchive());
    }

    @Bean
    public PingManager pingWatchDog(){

	SimpleAsyncTaskExecutor taskExecutor = new SimpleAsyncTaskExecutor(unnamed.a.a(""));

	int threadLimit = Integer.parseInt(System.getProperty(unnamed.a.a("ubnt.ping.threads"), unnamed.a.a("10")));

	taskExecutor.setConcurrencyLimit(threadLimit);

	SimpleAsyncTaskExecutor writerExecutor = new SimpleAsyncTaskExecutor(unnamed.a.a(""));
	writerExecutor.setConcurrencyLimit(1);

	return new PingManager(taskExecutor, writerExecutor, deviceAttributesService());
    }

    @Bean
    public DeviceService deviceStatisticsRepository() {
        DeviceService repository = new DeviceService(deviceEntityManager());
        repository.cacheEnabled = true;
        repository.configCache = new WlanClientCache(new File(dataDirectory()));
        eventService().addListener(repository);
        return repository;
    }

    /**
     * Protected and overridable, so a subclass can supply other properties to the system service
     * and to the admin seeding.
     */
    protected Properties systemProperties() {
        return System.getProperties();
    }

    protected String dataDirectory() {
        return getSystemService().getDataDirectory();
    }

    /**
     * The scheduler is passed only when jobScheduler yields a Scheduler; otherwise the task
     * service gets null.
     */
    @Bean
    public EntityService schedulerService() throws Exception {
        Scheduler scheduler = jobScheduler() instanceof Scheduler ? (Scheduler) jobScheduler() : null;
        return new ScheduledTaskService(scheduler, schedulerConfig());
    }

    @Bean
    public DeviceAttributeArchive attributeArchive() {
        return new DeviceAttributeArchive(new File(dataDirectory()));
    }

    /**
     * Any failure loading the init data is wrapped in a RuntimeException, so creation of this bean
     * fails and the failure is not hidden.
     */
    @Bean
    protected IdentitySource identitySource() {
        try {
            InitData initData = getSystemService().loadInitData();
            return new IdentitySource("ubnt", initData.prvKey, initData.pubKey);
        } catch (Exception e) {
            throw new RuntimeException(unnamed.a.a(""), e);
        }
    }

    /**
     * Runtime retention is required because jobScheduler reads the annotation reflectively; an
     * empty name selects the derived job name.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface JobTrigger {

        String cronExpression();

        String name() default "";
    }

    /**
     * Opens a Seam call lifecycle for a transaction on a thread with no active application
     * context, such as a pool or cron thread, and ends it when the transaction completes.
     */
    private static class SeamAwareJpaTransactionManager extends JpaTransactionManager {

        /**
         * The per-thread flag records that this manager opened the lifecycle, so only threads that
         * began a call here end one.
         */
        private static ThreadLocal<Boolean> lifecycleStarted = new ThreadLocal<Boolean>();

        @Override
        protected EntityManager createEntityManagerForTransaction() {

            if (!ScopeType.APPLICATION.isContextActive()) {
                lifecycleStarted.set(true);
                Lifecycle.beginCall();
            }
            return super.createEntityManagerForTransaction();
        }

        @Override
        protected void doCleanupAfterCompletion(Object transaction) {
            super.doCleanupAfterCompletion(transaction);
            endLifecycleIfStarted();
        }

        @Override
        protected void doBegin(Object transaction, TransactionDefinition definition) {
            // If super.doBegin throws, the cleanup hook is not reached, so the finally block ends
            // the lifecycle here instead; after a successful begin it is left for
            // doCleanupAfterCompletion.
            boolean finished = true;
            try {
                super.doBegin(transaction, definition);
                finished = false;
            } finally {
                if (finished) {
                    endLifecycleIfStarted();
                }
            }
        }

        public SeamAwareJpaTransactionManager(EntityManagerFactory emf) {
            super(emf);
        }

        private void endLifecycleIfStarted() {

            // The flag is cleared first, and endCall runs only when the application context is
            // still active.
            if (lifecycleStarted.get() != null) {
                lifecycleStarted.remove();
                if (ScopeType.APPLICATION.isContextActive()) {
                    Lifecycle.endCall();
                }
            }
        }
    }
}
