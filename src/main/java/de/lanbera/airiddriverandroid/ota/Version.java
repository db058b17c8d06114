/*
 * Parses dotted version strings into numeric parts plus an optional trailing suffix, and orders
 * them. isLaterThan defines the ordering, and compareTo builds on it together with equals. Updater
 * and UpdateTask use these to choose between firmware versions.
 */
package de.lanbera.airiddriverandroid.ota;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Version implements Comparable<Version> {
    private final List<Integer> parts = new ArrayList<>();
    private final String suffix;

    /**
     * Parsing the empty string gives no parts and a null suffix.
     */
    public Version() {
        this("");
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Version) {
            Version v = (Version) o;
            return Objects.equals(parts, v.parts) &&
                    Objects.equals(suffix, v.suffix);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parts, suffix);
    }

    public boolean isLaterThan(Version v) {
        if(v == null) {
            return true;
        }
        // A null argument counts as earlier. Numbers are compared left to right. With an equal
        // prefix, more parts wins ("1.2.1" beats "1.2"). With equal parts, no suffix beats a
        // suffix ("1.2" beats "1.2b"), and two suffixes compare as strings.
        for (int i = 0; i < Math.min(parts.size(), v.parts.size()); i++) {
            if (parts.get(i) > v.parts.get(i)) {
                return true;
            } else if (parts.get(i) < v.parts.get(i)) {
                return false;
            }
        }
        if (parts.size() > v.parts.size()) {
            return true;
        } else if (parts.size() < v.parts.size()) {
            return false;
        } else {
            if (suffix == null && v.suffix == null) {
                return false;
            } else if (suffix == null) {
                return true;
            } else if (v.suffix == null) {
                return false;
            }
            return suffix.compareTo(v.suffix) > 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int i : parts) {
            if (!first) {
                builder.append(".");
            }
            builder.append(i);
            first = false;
        }
        if (suffix != null) {
            builder.append(suffix);
        }
        return builder.toString();
    }

    /**
     * Reads runs of digits separated by dots, and the first other character starts the suffix;
     * "2.10-rc1" gives parts 2 and 10 with suffix "-rc1". An empty digit run, as with a leading
     * letter or "1..2", makes parseInt throw NumberFormatException.
     */
    public Version(String version) {
        int i = 0;
        while (i < version.length()) {
            StringBuilder number = new StringBuilder();
            while (i < version.length() && Character.isDigit(version.charAt(i))) {
                number.append(version.charAt(i));
                i++;
            }
            parts.add(Integer.parseInt(number.toString()));
            if (i < version.length()) {
                if (version.charAt(i) == '.') {
                    i++;
                } else {
                    suffix = version.substring(i);
                    return;
                }
            }
        }
        suffix = null;
    }

    @Override
    public int compareTo(Version v) {
        // A null argument compares as 1, because equals fails and isLaterThan(null) is true.
        if(this.equals(v)) {
            return 0;
        } else if(this.isLaterThan(v)) {
            return 1;
        }
        return -1;
    }
}
