/*
 * Merges a main key/value file with override files and writes the result back over the main file.
 * The output file is read and indexed by each line's first token. Then the map file and the files
 * it includes are merged on top of it: a line whose key already exists replaces the stored line in
 * place, while new keys and '#' lines are appended. Lines starting with '-' register prefixes, and
 * any stored line beginning with one of them is left out on write. process fills lines and
 * keyIndex first, then loadFile adds to lines, keyIndex and prefixes, then matchPrefixes runs and
 * then writeLines.
 */
package com.alvavia.service.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import unnamed.Messages;

public class ConfigFileFilter {

    /**
     * Every line to be written, in output order; the positions in this list are what keyIndex
     * records.
     */
    protected ArrayList<String> lines = new ArrayList<String>(1024);

    /**
     * Maps a key (the first token of a line) to the position in lines of the line that currently
     * defines it; a later line with the same key overwrites that position instead of adding one.
     */
    protected HashMap<String, Integer> keyIndex;

    /**
     * Prefixes collected from '-' lines in the map files; matchPrefixes flags each stored line
     * that begins with any of them.
     */
    protected ArrayList<String> prefixes;

    /**
     * Directory that '#include' file names are resolved against; process requires it to exist and
     * be a directory.
     */
    protected File baseDir;

    protected File mapFile;

    protected File outputFile;

    /**
     * Appended after each kept line by writeLines; read from the system property looked up through
     * Messages, with a fallback also taken from Messages.
     */
    protected String lineSeparator;

    public boolean verbose = false;

    public ConfigFileFilter() {
        super();
        prefixes = new ArrayList<String>(128);
        keyIndex = new HashMap<String, Integer>();
        lineSeparator = System.getProperty(Messages.getString("line.separator"), Messages.getString("\n"));
    }

    /**
     * @return the outputFile
     */
    public File getOutputFile() {
        return this.outputFile;
    }

    /**
     * @param outputFile the outputFile to set
     */
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * @return the mapFile
     */
    public File getMapFile() {
        return this.mapFile;
    }

    /**
     * @param mapFile the mapFile to set
     */
    public void setMapFile(File mapFile) {
        this.mapFile = mapFile;
    }

    /**
     * @return the baseDir
     */
    public File getBaseDir() {
        return this.baseDir;
    }

    /**
     * @param baseDir the baseDir to set
     */
    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * @return the verbose
     */
    public boolean isVerbose() {
        return this.verbose;
    }

    /**
     * @param verbose the verbose to set
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Reads f line by line and merges it into lines, keyIndex and prefixes, inserting at offset.
     * When called from process, offset equals lines.size() and each add advances both together, so
     * add(offset, ...) acts as an append and the positions held in keyIndex stay valid. Lines with
     * no tokens and lines starting with '!' match no branch and are dropped.
     */
    public void loadFile(File f, int offset) throws FileNotFoundException, IOException {
        BufferedReader fileReader;

        String key = null;
        StringTokenizer tokenizer;
        int ntok = 0;
        String line = null;
        fileReader = new BufferedReader(new FileReader(f));
        while ((line = fileReader.readLine()) != null) {
            // A two-token line starting with '#include' names another file; this test must come
            // before the plain '#' branch, which would otherwise keep it as a comment line.
            if (2 == (ntok = (tokenizer = new StringTokenizer(line, Messages.getString("= \t"))).countTokens())
                    && line.startsWith(Messages.getString("#include"))) {
                // load the file named by the second token, relative to the base directory
                key = tokenizer.nextToken().trim();
                File included = new File(this.baseDir, tokenizer.nextToken().trim());
                if (verbose) {
                    System.out.println(Messages.getString("") + included);
                }
                // The included file is merged at the current position before the rest of this
                // file, so its keys are defined first and later lines here override them.
                loadFile(included, offset);
                // The recursive call advanced only its own copy of offset, so offset is moved to
                // the new end of the list.
                offset = this.lines.size();
            } else if (ntok >= 1 && line.startsWith(Messages.getString("#"))) {
                // Comment lines are kept in order but not added to keyIndex, so repeated comments
                // from several files are all written.
                this.lines.add(offset, line);
                if (verbose) {
                    System.out.println(Messages.getString("") + offset + Messages.getString("") + line);
                }
                offset++;
                key = line.trim();
                if (keyIndex.containsKey(key)) {
                    int lidx = keyIndex.get(key).intValue();
                    this.lines.set(lidx, line);
                    if (verbose) {
                        System.out.println(Messages.getString("") + lidx + Messages.getString("") + line);
                    }
                }
            } else if (ntok >= 1 && line.startsWith(Messages.getString("-"))) {
                // The prefix is the trimmed line without its leading '-'; the '-' line itself is
                // never stored or written.
                key = line.trim().substring(1);
                prefixes.add(key);
                if (verbose) {
                    System.out.println(Messages.getString("") + line);
                }
            } else if (ntok >= 1 && !line.startsWith(Messages.getString("!"))
                    && (key = tokenizer.nextToken().trim()) != null
                    && key.length() > 0) {
                // Known key: the stored line at lidx is replaced and nothing is appended, so the
                // output keeps the first occurrence's position but the last file's text. For
                // example, if position 3 holds a line whose first token is port, a later map line
                // with first token port overwrites position 3.
                if (keyIndex.containsKey(key)) {
                    int lidx = keyIndex.get(key).intValue();
                    this.lines.set(lidx, line);
                    if (verbose) {
                        System.out.println(Messages.getString("") + lidx + Messages.getString("") + line);
                    }
                } else {
                    // New key: the line is appended and indexed, so a line with the same key in a
                    // later file replaces it.
                    this.lines.add(offset, line);
                    if (verbose) {
                        System.out.println(Messages.getString("") + offset + Messages.getString("") + line);
                    }
                    keyIndex.put(key, new Integer(offset));
                    if (verbose) {
                        System.out.println(Messages.getString("") + key + Messages.getString("") + offset + Messages.getString(""));
                    }
                    offset++;
                }

            }
        }
        fileReader.close();
    }

    /**
     * Builds one flag per stored line, true when the line starts with any registered prefix. The
     * array is aligned with lines, so it must be built after every file is loaded. Matching is
     * plain startsWith on the untrimmed line, so leading whitespace prevents a match.
     */
    public boolean[] matchPrefixes() {
        int i = 0;
        int n = 0;
        String prefix = null;
        String line = null;

        boolean[] toDelete = new boolean[this.lines.size()];

        for (i = 0; i < this.lines.size(); i++) {
            toDelete[i] = false;
        }

        for (n = 0; n < this.prefixes.size(); n++) {
            prefix = this.prefixes.get(n);

            for (i = 0; i < this.lines.size(); i++) {
                line = this.lines.get(i);

                if (line.startsWith(prefix)) {
                    toDelete[i] = true;
                    if (verbose) {
                        System.out.println(Messages.getString("") + line);
                    }
                }

            }
        }

        return toDelete;

    }

    /**
     * Overwrites outputFile with each line whose flag in toDelete is false, each followed by
     * lineSeparator and encoded in the platform default charset. toDelete needs at least
     * lines.size() entries. FileOutputStream truncates the file on open, which is why process
     * reads the output file in full before calling this.
     */
    public void writeLines(boolean[] toDelete) throws FileNotFoundException, IOException {
        int i;
        FileOutputStream fout = new FileOutputStream(this.outputFile);
        fout.flush();
        for (i = 0; i < this.lines.size(); i++) {
            if (true == toDelete[i]) {
                if (verbose) {
                    System.out.println(Messages.getString("") + i + Messages.getString("") + this.lines.get(i));
                }
                continue;
            }
            if (verbose) {
                System.out.println(Messages.getString("") + i + Messages.getString("") + this.lines.get(i));
            }
            fout.write(this.lines.get(i).getBytes());
            fout.write(this.lineSeparator.getBytes());
            fout.flush();
        }
        fout.close();
    }

    /**
     * Checks the three paths, then runs the stages in dependency order: index the output file,
     * merge the map file from position nread, compute the deletion flags, write. The output file
     * must already exist because it is both the starting content and the destination.
     */
    public void process() throws FileNotFoundException, IOException, SecurityException {
        int nread = 0;
        BufferedReader fileReader;

        // check on arguments
        if (verbose) {
            System.out.println(Messages.getString("") + getOutputFile() + Messages.getString("") + getMapFile());
        }
        if (!getOutputFile().exists()) {
            throw new FileNotFoundException(Messages.getString("") + getOutputFile());
        }
        if (!getMapFile().exists()) {
            throw new FileNotFoundException(Messages.getString("") + getMapFile());
        }
        if (!getBaseDir().exists() || !getBaseDir().isDirectory()) {
            throw new FileNotFoundException(Messages.getString("") + getBaseDir());
        }

        // passed checks, begin processing
        String line = null;
        StringTokenizer tokenizer;
        String key = null;

        ///////////////////////////////////////////////////////////////////////////////
        //  indexes and stores the outputFile.
        //
        fileReader = new BufferedReader(new FileReader(this.outputFile));
        // Every line of the output file is kept, including '#', '!' and '-' lines; only lines with
        // a usable first token get an index entry, and a repeated key ends up pointing at its last
        // occurrence.
        while ((line = fileReader.readLine()) != null) {
            tokenizer = new StringTokenizer(line, Messages.getString("= \t"));
            this.lines.add(nread, line);
            if (verbose) {
                System.out.println(Messages.getString("") + nread + Messages.getString("") + line);
            }
            if (tokenizer.countTokens() >= 1 && !line.startsWith(Messages.getString("#")) && !line.startsWith(Messages.getString("!"))
                    && !line.startsWith(Messages.getString("-"))
                    && (key = tokenizer.nextToken().trim()) != null
                    && key.length() > 0) {
                keyIndex.put(key, new Integer(nread));
                if (verbose) {
                    System.out.println(Messages.getString("") + key + Messages.getString("") + nread + Messages.getString(""));
                }
            }
            nread++;
        }
        fileReader.close();
        // outputFile is loaded and scanned.

        ///////////////////////////////////////////////////////////////////////////////
        //  indexes and loads files from mapFile
        //
        if (verbose) {
            System.out.println(Messages.getString(""));
        }

        // Map file content goes after the output file's lines, and nread is the first free
        // position.
        this.loadFile(this.mapFile, nread);
        // list of prefixes to process are loaded into this.prefixes

        boolean[] toDelete = this.matchPrefixes();

        // Only releases spare capacity; positions and the alignment with toDelete are unchanged.
        this.lines.trimToSize();
        this.writeLines(toDelete);

    }

    /**
     * Takes the output file, the map file and the base directory, in that order. File and security
     * errors are printed to standard error; the exception thrown for too few arguments is not
     * caught here and propagates out of main.
     */
    public static void main(String[] args) throws Exception {
        ConfigFileFilter me = new ConfigFileFilter();

        try {
            // check arguments
            if (args.length < 3) {
                System.out.println(Messages.getString(""));
                System.out.println(Messages.getString(""));
                System.out.println(Messages.getString(""));
                throw new Exception(Messages.getString(""));
            }

            me.setOutputFile(new File(args[0]));
            me.setMapFile(new File(args[1]));
            me.setBaseDir(new File(args[2]));

            me.process();

        } catch (FileNotFoundException fe) {
            System.err.println(fe.getMessage());
        } catch (IOException io) {
            System.err.println(io.getMessage());
        } catch (SecurityException se) {
            System.err.println(se.getMessage());
        }

    }

}
