package com.alvavia.service.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.springframework.util.FileCopyUtils;

/**
 * The config file filter utility (jobs.md §F) run through main on files in a temporary directory: keys of the map
 * replace or extend the output file, "#include /file" (or "#include file") reads a file of the base directory in
 * place, "-prefix" drops the lines that start with it, "#" comments are copied and "!" lines skipped.
 */
public class ConfigFileFilterTest {

    private static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void rewritesTheOutputFileFromTheMap() throws Exception {
        // Reserves a unique temporary name, then replaces the file with a directory of that name.
        File dir = File.createTempFile("mc-filter", "");
        dir.delete();
        new File(dir, "conf").mkdirs();
        String nl = System.getProperty("line.separator");
        File out = new File(dir, "catalina.properties");
        // The "-old." map line is expected to remove old.a and old.b.
        write(out, "# server settings\nshared.loader=\nserver.port=8080\nold.a=1\nold.b=2\n");
        write(new File(dir, "conf/extra.properties"), "server.port=9090\ninclude.only=x\n");
        write(new File(dir, "conf/more.properties"), "more.key=1\n");
        File map = new File(dir, "map.properties");
        // A key already in the output file is replaced in place, e.g. shared.loader and
        // server.port=9090 from the include. A new key is appended where first seen, and a later
        // value replaces it: include.only is appended as x and becomes y.
        write(map, "#Thu Dec 10 17:23:39 UTC 2026\nshared.loader = lib/*.jar\n#include /conf/extra.properties\n"
                + "added.key=1\n#include conf/more.properties\n!skipped=1\n-old.\ninclude.only=y\n");

        ConfigFileFilter.main(new String[] { out.getPath(), map.getPath(), dir.getPath() });

        // Lines end with the platform separator, not the "\n" of the input files.
        assertEquals("# server settings" + nl + "shared.loader = lib/*.jar" + nl + "server.port=9090" + nl
                + "#Thu Dec 10 17:23:39 UTC 2026" + nl + "include.only=y" + nl + "added.key=1" + nl + "more.key=1" + nl,
                new String(FileCopyUtils.copyToByteArray(out), "UTF-8"));
    }
}
