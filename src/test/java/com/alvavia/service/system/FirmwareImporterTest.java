/*
 * Boots the full service context through TestSupport with an in-memory database and a free HSQL
 * server port. It then writes three firmware images into a firmware directory under the data
 * directory and runs FirmwareImporter.main against that server. Two of the files hold the same
 * bytes, and only one of them is imported, so two rows result. The rows are read back through the
 * context's own entity manager factory, checking name, version, flash type, content type, uploader
 * and stored data.
 */
package com.alvavia.service.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvavia.TestSupport;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.service.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.Test;

/**
 * The firmware importer utility (jobs.md §F) run through main against the HSQL network server of a booted service
 * context (J2) on 127.0.0.1; the imported rows are read through the controller's own persistence unit.
 */
public class FirmwareImporterTest {

    /** A firmware image as FirmwareImage reads it (see TestSupport.firmwareImage). */
    private static byte[] image(String version, int uncompressedSize) {
        // The other three arguments are fixed; only the version string and the uncompressed size
        // differ between images.
        return TestSupport.firmwareImage("UBNT", version, "120920-1603", uncompressedSize);
    }

    private static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @Test
    public void importsTheFirmwareImagesOfADirectory() throws Exception {
        File dataDir = TestSupport.dataDirectory();
        int hsqlPort = TestSupport.freePort();
        TestSupport.boot(dataDir, "jdbc:hsqldb:mem:mc-importer", hsqlPort, 8080, "127.0.0.1");
        EntityManagerFactory emf = ServiceLocator.getContext().getBean(EntityManagerFactory.class);

        File dir = new File(dataDir, "firmware");
        dir.mkdirs();
        // At 5 MiB uncompressed this image is expected to be typed as 8M flash, and the 1 KiB one
        // as 4M.
        byte[] xm = image("XM.ar7240.v5.5.4.15779.120920.1603", 5 * 1024 * 1024);
        byte[] xs5 = image("XS5.ar2313.v3.6.1.4873.100922.1356", 1024);
        write(new File(dir, "XM.bin"), xm);
        write(new File(dir, "XS5.bin"), xs5);
        // Same bytes as XS5.bin under another name; only XS5.bin of the two ends up stored.
        write(new File(dir, "other.bin"), xs5);

        // First argument is host, port and database name of the server the boot started; the
        // second is the directory to scan.
        FirmwareImporter.main(new String[] { "127.0.0.1:" + hsqlPort + "/mc0", dir.getPath() });

        EntityManager em = emf.createEntityManager();
        try {
            List<FirmwareFileInfo> infos = FirmwareFileInfo.getAllFirmwareFileInfo(em);
            assertEquals(2, infos.size());
            // The row order is not relied on, so the two entries are told apart by file name.
            FirmwareFileInfo xmInfo = infos.get(0).getFileName().equals("XM.bin") ? infos.get(0) : infos.get(1);
            FirmwareFileInfo xs5Info = infos.get(0) == xmInfo ? infos.get(1) : infos.get(0);
            assertEquals("XS5.bin", xs5Info.getFileName());
            assertEquals("XM.ar7240.v5.5.4.15779.120920.1603", xmInfo.getVersion());
            assertEquals(FirmwareFileInfo.FlashType.TYPE_8M, xmInfo.getFlashType());
            assertEquals("application/octet-stream", xmInfo.getContentType());
            assertNull(xmInfo.getUploader());
            assertArrayEquals(xm, xmInfo.getFirmwareFile().getData());
            assertEquals("XS5.ar2313.v3.6.1.4873.100922.1356", xs5Info.getVersion());
            assertEquals(FirmwareFileInfo.FlashType.TYPE_4M, xs5Info.getFlashType());
            assertEquals(xs5.length, xs5Info.getFirmwareFile().getSize());
        } finally {
            em.close();
        }
    }
}
