/*
 * Holds a GUID name with its partitions, each a bean of name, ds, topic, tables and a validity
 * flag. The group renders either as a one-line count or as a table with one row per partition.
 */
package com.aliyun.drc.clusterclient.admin;

import java.util.ArrayList;
import java.util.List;

public class Guid {
    /**
     * Static nested bean, so partitions can be built with the no-argument constructor and setters
     * before being added to a Guid.
     */
    public static class Partition {
        private String guid;
        private String name;
        private String ds;
        private String topic;
        private String[] tables;
        private boolean valid;

        public Partition() {
        }

        public String getGuid() {
            return this.guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDs() {
            return this.ds;
        }

        public void setDs (String ds) {
            this.ds = ds;
        }

        public String getTopic() {
            return this.topic;
        }

        public void seTopic(String topic) {
            this.topic = topic;
        }

        public String[] getTables() {
            return this.tables;
        }

        public void setTables(String[] contents) {
            this.tables = contents;
        }

        public boolean getValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        /**
         * Leaves out the guid and the tables; toDetailedString prefixes the guid name itself.
         */
        public String toString() {
            return String.format("%s %s %s %b", this.name, this.ds, this.topic, this.valid);
        }
    };

    private final String name;
    /**
     * Package-visible and returned as-is by getPartitions, so changes made through either path
     * affect this Guid.
     */
    List<Partition> partitions;

    public Guid(String name) {
        this.partitions = new ArrayList<Partition>();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPartitions(Partition p) {
        this.partitions.add(p);
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public String toString() {
        return String.format("guid: %s\t#partition: %d", name, partitions.size());
    }

    public String toDetailedString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[guid]\t[partition]\t[ds]\t[topic]\n");
        for(Partition partition : this.partitions) {
            // Each row is the guid name, a space, then the partition's name, ds, topic and
            // validity.
            buffer.append(this.name + " ").append(partition.toString()).append("\n");
        }
        // Example: two partitions give the header, two rows and a final line "[total]: 2" with no
        // trailing newline.
        buffer.append("[total]: " + this.partitions.size());
        return buffer.toString();
    }
}
