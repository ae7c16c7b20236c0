package com.pelnelio.java.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object for holding blocks of key-value pairs.
 */
public class InfoBlockFile {
    /**
     * One value per global key. A repeated key keeps its last value at its first position.
     */
    private final Map<String, String> globalKeyValues = new LinkedHashMap<>();
    /**
     * A repeated block id replaces the earlier block but keeps its original position.
     */
    private final Map<String, InfoBlock> blocks = new LinkedHashMap<>();
    private final List<String> looseLines = new ArrayList<>();

    private InfoBlockFile() {
    }

    /**
     * Obtains all global key/values entries.
     *
     * @return all global keys.
     */
    public String[] globalKeys() {
        return globalKeyValues.keySet().toArray(new String[0]);
    }

    /**
     * Obtains all block keys.
     *
     * @return all block keys.
     */
    public String[] blockKeys() {
        return blocks.keySet().toArray(new String[0]);
    }

    /**
     * Obtains all loose lines.
     *
     * @return all loose lines
     */
    public String[] looseLines() {
        return looseLines.toArray(new String[0]);
    }

    /**
     * Obtains the global value for a key entry in this file, if any.
     *
     * @param key
     * @return the value or null.
     */
    public String globalValue(String key) {
        return globalKeyValues.get(key);
    }

    /**
     * Obtains the info block for the given key, if it exists.
     *
     * @param key
     * @return the block or null.
     */
    public InfoBlock block(String key) {
        return blocks.get(key);
    }

    /**
     * Creates an empty info block, stores it under the given key and returns it.
     *
     * @param key
     * @return new empty info block.
     */
    public InfoBlock createBlock(String key) {
        InfoBlock ib = new InfoBlock();
        blocks.put(key, ib);
        return ib;
    }

    /**
     * Adds a global key-value to this file.
     *
     * @param key
     * @param value
     */
    public void putKeyValue(String key, String value) {
        globalKeyValues.put(key, value);
    }

    /**
     * Clears a global key-value from this file.
     *
     * @param key
     */
    public void clearKeyValue(String key) {
        globalKeyValues.remove(key);
    }

    /**
     * Adds a global loose line to this file.
     *
     * @param line
     */
    public void addLooseLine(String line) {
        looseLines.add(line);
    }

    /**
     * Read a info block file from the given url.
     *
     * @param url
     * @return a new InfoBlockFile.
     * @throws IOException
     */
    public static InfoBlockFile read(URL url) throws IOException {
        // UTF-8, as read(File) decodes.
        try (LineNumberReader lnr = new LineNumberReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            return read(lnr);
        }
    }

    /**
     * Create an empty info block file for later writing.
     *
     * @return a new InfoBlockFile.
     */
    public static InfoBlockFile createEmpty() {
        return new InfoBlockFile();
    }

    /**
     * Read an info block file from a piece of text.
     *
     * @param data
     * @return a new InfoBlockFile.
     * @throws IOException
     */
    public static InfoBlockFile read(String data) throws IOException {
        try (LineNumberReader lnr = new LineNumberReader(new StringReader(data))) {
            return read(lnr);
        }
    }

    /**
     * Read an info block file from the given file.
     *
     * @param f
     * @return a new InfoBlockFile.
     * @throws IOException
     */
    public static InfoBlockFile read(File f) throws IOException {
        try (LineNumberReader lnr = new LineNumberReader(new FileReader(f, StandardCharsets.UTF_8))) {
            return read(lnr);
        }
    }

    private static InfoBlockFile read(LineNumberReader lnr) throws IOException {
        InfoBlockFile bf = new InfoBlockFile();
        String blockId = null;
        String line;
        List<String> currentLines = new ArrayList<>();
        while ((line = lnr.readLine()) != null) {
            // Comment detection here uses the untrimmed line, so "#" must be in the first column.
            // An indented "#" line outside a block is parsed as content, while inside a block
            // InfoBlock skips it.
            if (line.startsWith("#") || line.trim().length() == 0) { //$NON-NLS-1$
                continue;
            }
            line = line.trim();
            if (blockId == null) {
                // A '{' is checked before '=', so "a=b{" opens a block named "a=b" instead of
                // setting a key.
                int i = line.indexOf('{');
                if (i == -1) {
                    int index = line.indexOf("="); //$NON-NLS-1$
                    if (index == -1) {
                        bf.looseLines.add(line);
                        continue;
                    } else {
                        String[] keyValue = TextUtils.readKeyValue(line);
                        if (keyValue == null) {
                            // Outside a block, a line with '=' that readKeyValue rejects fails the
                            // whole read. Inside a block, the same line becomes a loose line.
                            throw new IOException("Invalid line: " + line); //$NON-NLS-1$
                        }
                        bf.globalKeyValues.put(keyValue[0], keyValue[1]);
                        continue;
                    }
                }
                if (i == 0) {
                    throw new IOException("Wrong format. Expecting: 'blockId {'"); //$NON-NLS-1$
                }
                // Text after '{' on the same line is dropped. Example: "dev { a=1" opens block
                // "dev" and loses "a=1".
                blockId = line.substring(0, i).trim();
            } else {
                // Only a line that is exactly "}" after trimming closes a block. A line like "a=1
                // }" is kept as content, and blocks do not nest.
                if ("}".equals(line)) { //$NON-NLS-1$
                    InfoBlock b = InfoBlock.readInfoBlock(currentLines);
                    bf.blocks.put(blockId, b);
                    currentLines.clear();
                    blockId = null;
                } else {
                    currentLines.add(line);
                }
            }
        }
        // A block still open at end of input is not added, and its collected lines are dropped.
        return bf;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output is the format read() accepts, but global loose lines are written last, after
        // all blocks.
        StringBuilder sb = new StringBuilder();
        for (String s : globalKeys()) {
            sb.append(s + "=" + globalValue(s) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (String b : blockKeys()) {
            sb.append(b).append(" {\n"); //$NON-NLS-1$
            InfoBlock ib = block(b);
            for (String bk : ib.keys()) {
                int cnt = ib.keyCount(bk);
                for (int i = 0; i < cnt; i++) {
                    sb.append("  ").append(bk).append("=").append(ib.value(bk, i)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            for (String ll : ib.looseLines()) {
                sb.append("  ").append(ll).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sb.append("}\n"); //$NON-NLS-1$
        }
        for (String ll : looseLines()) {
            sb.append(ll).append("\n"); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
