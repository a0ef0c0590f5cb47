/*
 * Command-line loader that stores firmware binaries in an HSQLDB database through JPA. main
 * connects to the server at the given host, imports any of three named files found in the given
 * directory, then shuts down. connect must run first because it creates the entity manager and
 * begins the single transaction that every persist joins, and shutdown commits it. Each file
 * becomes a FirmwareFile holding the raw bytes and a FirmwareFileInfo holding its name, version
 * and flash type from the parsed image.
 */
package com.alvavia.service.system;

import com.alvavia.mc.FirmwareFile;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.service.device.FirmwareImage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.transaction.TransactionManagerLookup;
import org.springframework.util.FileCopyUtils;

import unnamed.Messages;

public class FirmwareImporter {

    /**
     * Hibernate transaction manager lookup that returns no manager, identifier or user-transaction
     * name; connect names it in the configuration, and transactions are driven through the
     * EntityTransaction instead.
     */
    public static class FakeTxLookup implements TransactionManagerLookup {

        @Override
        public TransactionManager getTransactionManager(Properties properties) throws HibernateException {
            return null;
        }

        @Override
        public Object getTransactionIdentifier(Transaction tx) {
            return null;
        }

        @Override
        public String getUserTransactionName() {
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger(FirmwareImporter.class);

    public static void main(String[] args) {

        // A database host and a firmware directory are both required; otherwise the usage text is
        // printed and the JVM exits with -1.
        if (args.length < 2) {
            System.out.println(Messages.getString(""));
            System.exit(-1);
        }

        // connect logs its errors rather than throwing them, so the import runs with whatever
        // fields it managed to set.
        FirmwareImporter importer = new FirmwareImporter(args[0]).connect();

        try {
            importer.importFirmwareFiles(args[1]);
        } catch (Exception e) {
            logger.error(Messages.getString(""), e);
            e.printStackTrace();
        }

        // Runs even after a failed import, so files persisted before the failure are still
        // committed.
        importer.shutdown();

    }

    /**
     * Plain JDBC connection kept alongside JPA, used here only for the checkpoint in shutdown.
     */
    private Connection jdbcConnection;

    private EntityManagerFactory entityManagerFactory;

    private EntityManager entityManager;

    private EntityTransaction transaction;

    private String dbHost;

    public FirmwareImporter(String host) {
        super();
        this.dbHost = host;
    }

    /**
     * Files missing from baseDir are skipped without notice. Each FirmwareFile is flushed before
     * its FirmwareFileInfo is built, so the data row is written before the info row that
     * references it. Nothing is committed until shutdown.
     */
    public void importFirmwareFiles(String baseDir) throws Exception {
        String[] firmwareFiles = new String[] { Messages.getString("XM.bin"),
                Messages.getString("XS2.bin"),
                Messages.getString("XS5.bin") };

        for (String fn : firmwareFiles) {
            File ff = new File(baseDir, fn);

            if (!ff.exists()) {
                continue;
            }

            FirmwareFile fwff = new FirmwareFile();
            byte[] data = FileCopyUtils.copyToByteArray(ff);
            fwff.setData(data);
            fwff.setSize(data.length);
            entityManager.persist(fwff);
            entityManager.flush();

            // Version and flash type come from parsing the same bytes that were just stored.
            FirmwareImage fwi = FirmwareImage.parse(data);
            FirmwareFileInfo ffi = new FirmwareFileInfo();
            ffi.setFirmwareFile(fwff);
            ffi.setContentType(Messages.getString("application/octet-stream"));
            ffi.setFileName(ff.getName());
            ffi.setVersion(fwi.version);

            ffi.setFlashType(fwi.flashType);
            ffi.setUploadDate(new Date());
            ffi.setUploader(null);
            entityManager.persist(ffi);
            entityManager.flush();
        }
    }

    /**
     * Opens the JDBC connection and an entity manager for the persistence unit looked up through
     * Messages, with the URL and credentials overridden so both point at the same host, and begins
     * the transaction. Any failure is logged and the instance is still returned.
     */
    private FirmwareImporter connect() {

        try {
            Class.forName(Messages.getString("org.hsqldb.jdbcDriver")).newInstance();

            jdbcConnection = DriverManager.getConnection(Messages.getString("jdbc:hsqldb:hsql://") + dbHost, Messages.getString("sa"), "");

            Map<String, Object> config = new HashMap<String, Object>();

            config.put(Messages.getString("hibernate.connection.url"), Messages.getString("jdbc:hsqldb:hsql://") + dbHost);
            config.put(Messages.getString("hibernate.connection.username"), Messages.getString("sa"));
            config.put(Messages.getString("hibernate.connection.password"), "");
            config.put(Messages.getString("hibernate.hbm2ddl.auto"), null);
            config.put(Messages.getString("hibernate.transaction.manager_lookup_class"), FakeTxLookup.class.getName());

            entityManagerFactory = Persistence.createEntityManagerFactory(Messages.getString("mc"), config);

            entityManager = entityManagerFactory.createEntityManager();

            transaction = entityManager.getTransaction();
            transaction.begin();
        } catch (Exception e) {
            logger.error(Messages.getString(""), e);

        }
        return this;
    }

    /**
     * The transaction is committed before the managers close, and the CHECKPOINT statement then
     * runs over the raw connection so HSQLDB writes the committed data to its files. Errors from
     * the checkpoint or the close are only logged.
     */
    private FirmwareImporter shutdown() {

        transaction.commit();
        entityManager.close();
        entityManagerFactory.close();

        try {
            Statement st = jdbcConnection.createStatement();
            st.execute(Messages.getString("CHECKPOINT"));
            jdbcConnection.close();
        } catch (Exception e) {
            logger.error(Messages.getString(""), e);

        }
        return this;
    }

}
