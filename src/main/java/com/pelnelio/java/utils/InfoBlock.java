package com.pelnelio.java.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object holding a block of key-value data.
 *
 */
public class InfoBlock {
    /**
     * Keys keep first-insertion order. Each key holds all of its values in the order they were
     * added, so a key may repeat.
     */
    private final Map<String, List<String>> map = new LinkedHashMap<>();
    private final List<String> looseLines = new ArrayList<>();

    /**
     * Package-private, so instances come from readInfoBlock or InfoBlockFile.createBlock.
     */
    InfoBlock() {
    }

    /**
     * Adds a key/value mapping to the block.
     *
     * @param key
     * @param value
     */
    public void addKeyValue(String key, String value) {
        List<String> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * Adds a line that didn't fit into a key=value format into the block. If there are more than one, they are added in order.
     *
     * @param line
     */
    public void addLooseLine(String line) {
        // Lines are stored trimmed, so readInfoBlock may pass untrimmed lines.
        line = line.trim();
        looseLines.add(line);
    }

    /**
     * Obtains all the loose lines in the block.
     *
     * @return the loose lines.
     */
    public String[] looseLines() {
        return looseLines.toArray(new String[0]);
    }

    /**
     * Use with care. Removes a record or all records for a given key and adds a new "value" for that key.
     *
     * @param key
     * @param value
     */
    public void replaceKeyValue(String key, String value) {
        // Removing the key first drops all of its values. It also moves the key to the end of
        // keys() order, because the map re-inserts it.
        if (map.containsKey(key)) {
            map.remove(key);
        }
        addKeyValue(key, value);
    }

    /**
     * Create a blob of text from all the loose lines, joining them together with a space.
     *
     * @return a description.
     */
    public String description() {
        // Example: loose lines "a" and "b" give "a b". No loose lines give "".
        StringBuilder sb = new StringBuilder();
        String sep = ""; //$NON-NLS-1$
        for (String s : looseLines) {
            sb.append(sep).append(s);
            sep = " "; //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * Obtains the number of entries for a given key in the block.
     *
     * @param key
     * @return the number of entries.
     */
    public int keyCount(String key) {
        List<String> list = map.get(key);
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Obtains the value for a given key in the block, if any.
     *
     * @param key
     * @param index the index, from 0->keyCound()
     * @return the value
     */
    public String value(String key, int index) {
        List<String> list = map.get(key);
        if (list == null) {
            return null;
        }
        // Only an index past the end returns null. A negative index throws from list.get.
        if (index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * Obtains the single value for a given key in the block.
     *
     * @param key
     * @return the value or null if the key is not present.
     * @throws IOException if the key maps to more than one value.
     */
    public String value(String key) throws IOException {
        List<String> list = map.get(key);
        if (list == null) {
            return null;
        }
        // A stored list is never empty, because addKeyValue always adds a value. Any size other
        // than 1 therefore means several values.
        if (list.size() == 1) {
            return list.get(0);
        }
        throw new IOException("Key '" + key + "' maps to more than one value."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Obtains all keys in the block.
     *
     * @return all keys in the block.
     */
    public String[] keys() {
        return map.keySet().toArray(new String[0]);
    }

    /**
     * Read an info block from a collections of string.
     *
     * @param lines
     * @return a new InfoBlock.
     */
    public static InfoBlock readInfoBlock(Collection<String> lines) {
        InfoBlock block = new InfoBlock();
        for (String l : lines) {
            // Comments are detected after trimming, so an indented "#" line is also skipped.
            if (l.trim().startsWith("#")) { //$NON-NLS-1$
                continue;
            }
            // Any line that readKeyValue does not accept is kept as a loose line rather than
            // rejected.
            String[] keyValue = TextUtils.readKeyValue(l.trim());
            if (keyValue == null) {
                block.addLooseLine(l);
                continue;
            }
            block.addKeyValue(keyValue[0], keyValue[1]);
        }
        return block;
    }

    /**
     * Read a block form a map of key values.
     *
     * @param keyValues
     * @return a new InfoBlock.
     */
    public static InfoBlock readInfoBlock(Map<String, List<String>> keyValues) {
        InfoBlock block = new InfoBlock();
        for (Map.Entry<String, List<String>> entry : keyValues.entrySet()) {
            List<String> valueList = entry.getValue();
            for (String v : valueList) {
                block.addKeyValue(entry.getKey(), v);
            }

        }
        return block;
    }

    /**
     * Writes out the block as string-key-value pairs with an indent before each pair.
     *
     * @param ident the amount of spaces to indent.
     * @param ignoredKeys
     * @return the block as text.
     */
    public String toString(int ident, String... ignoredKeys) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < ident; i++) {
            id.append(' ');
        }
        StringBuilder sb = new StringBuilder();
        List<String> ignoredKeysList = Arrays.asList(ignoredKeys);
        for (String bk : keys()) {
            if (ignoredKeysList.contains(bk)) {
                continue;
            }
            int cnt = keyCount(bk);
            for (int i = 0; i < cnt; i++) {
                // Each value of a repeated key gets its own line. All key lines come before all
                // loose lines, so the original interleaving is not preserved.
                sb.append(id.toString()).append(bk).append("=").append(value(bk, i)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        for (String ll : looseLines()) {
            sb.append(id.toString()).append(ll).append("\n"); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return toString(0);
    }
}
