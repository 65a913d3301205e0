/*
 * Holds the group, guid and partition of one selected instance as a mutable bean with final
 * getters. Its toString joins the three values as space-separated label:value pairs.
 */
package com.aliyun.drc.clustermanager;

/**
 * The class which contains the message about the selected instance DRC server allocates to us 
 *
 */
public class ClusterCommand {
    protected String group;  
    protected String guid;   
    protected String partition;  

    
    public final String getGroup() {
        return group;
    }

    
    public void setGroup(String group) {
        this.group = group;
    }

    
    public final String getGuid() {
        return guid;
    }

    
    public void setGuid(String guid) {
        this.guid = guid;
    }

    
    public final String getPartition() {
        return partition;
    }

    
    public void setPartition(String partition) {
        this.partition = partition;
    }

    @Override
    public String toString(){
        // Null fields print as "null" because string concatenation converts them.
        StringBuffer content = new StringBuffer();
        
        content.append("group:" + this.group).append(" ");
        content.append("guid:" + this.guid).append(" ");
        content.append("partition:" + this.partition);
        
        return content.toString();
    }
}
