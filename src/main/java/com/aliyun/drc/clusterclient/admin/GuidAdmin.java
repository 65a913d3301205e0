/*
 * An interactive admin shell for guids: four commands (show, create, delete, update) are
 * registered on a CommandInterpreter with the prompt "drc->", and each command dispatches on the
 * words that follow it to a public method of this class. Reads go straight to ZooKeeper under
 * /drc/guids and /drc/offsets through a ZookeeperSource whose host is taken from the cluster URL.
 * Writes are form POSTs to the cluster URL, and the JSON reply is reduced to a message string.
 * main parses flag/value pairs, builds the admin and starts the shell loop.
 */
package com.aliyun.drc.clusterclient.admin;

import com.aliyun.drc.httpclient.HttpClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuidAdmin {
    private static Logger logger = LoggerFactory.getLogger(GuidAdmin.class);
    /**
     * Shared by two methods: showOffsetsOfGroup uses it to render epoch seconds, and
     * setGuidGroupOffset uses it to parse a typed time into seconds.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Each child of this node is one guid, and each child of a guid is a partition whose data is
     * JSON read as Guid.Partition.
     */
    private static final String GUID_PATH = "/drc/guids";
    /**
     * Laid out as group/guid/partition/offset; showGroupAskedGuid lists the guids of a group and
     * showOffsetsOfGroup reads the offset nodes.
     */
    private static final String OFFSET_PATH = "/drc/offsets";
    /**
     * Returned when the word after the command matches none of the branches.
     */
    private static final String COMMAND_UNSUPPORTED = "Unsupported command";
    
    private String clusterUrl;
    private String user;
    private String password;
    private ZookeeperSource zk;
    private CommandInterpreter shell;
    /**
     * Passed to the CommandInterpreter; this implementation returns null for every exception and
     * argument list.
     */
    private CommandInterpreter.ExceptionListener shellExceptionListener = new CommandInterpreter.ExceptionListener() {
        @Override
        public String onException(Exception e, String[] args) {
            return null;
        }
    };
    
    
    /**
     * Parsing starts at args[1], and that word selects the query, e.g. "show guid all", "show guid
     * g1", "show table orders", "show partition g1", "show group grp" or "show offset g1 grp". If
     * a needed word is missing, execute throws ArrayIndexOutOfBoundsException.
     */
    private CommandInterface show = new CommandInterface("show") {
        @Override
        public String execute(String[] args) throws Exception {
            int index = 1;
            String parameter = args[index++];
            
            if (parameter.equalsIgnoreCase("guid")) {
                parameter = args[index++];
                if (parameter.equalsIgnoreCase("all")) {
                    return showAllGuids();
                } else {
                    return showGuidWithDetails(parameter);
                }
            } else if (parameter.equalsIgnoreCase("table")) {
                parameter = args[index++];
                return showTableRelatedGuid(parameter);
            } else if (parameter.equalsIgnoreCase("partition")) {
                parameter = args[index++];
                return showGuidWithMoreDetails(parameter);
            } else if (parameter.equalsIgnoreCase("group")) {
                parameter = args[index++];
                return showGroupAskedGuid(parameter);
            } else if (parameter.equalsIgnoreCase("offset")) {
                // Java evaluates arguments left to right, so the first word after "offset" is the
                // guid and the second is the group.
                return showOffsetsOfGroup(args[index++], args[index++]);
            }
            
            return COMMAND_UNSUPPORTED;
        }

        @Override
        public String getHelp(int width) {
            return "Show guid information";
        }
    };
    
    /**
     * "create guid X" loads guid X and then marks it valid; "create group G N" initializes the
     * offsets of group N for guid G.
     */
    private CommandInterface create = new CommandInterface("create") {
        @Override
        public String execute(String[] args) throws Exception {
            int index = 1;
            String parameter = args[index++];
            
            if (parameter.equalsIgnoreCase("guid")) {
                parameter = args[index++];
                String message = loadGuid(parameter);
                // Depends on the exact success string built in operateGuidThroughClusterManager:
                // only a successful load goes on to setvalid, and otherwise the load's failure
                // message is returned.
                if (!message.equals("execute successfully")) {
                    return message;
                } else {
                    return validGuid(parameter);
                }
            } else if (parameter.equalsIgnoreCase("group")) {
                // Exactly two words must follow "group". For "create group g1 grp", args.length is
                // 4 and index is 2, so 4 - 2 = 2.
                if (args.length - index != 2) {
                    return "Usage: create group guid groupname";
                }
                return initializeGuidGroupOffset(args[index++], args[index++]);
            }
            
            return COMMAND_UNSUPPORTED;
        }

        @Override
        public String getHelp(int width) {
            return "Load or reload guid";
        }
    };
    
    /**
     * Only "delete guid X" is recognised, and it is sent to the cleanguid endpoint.
     */
    private CommandInterface delete = new CommandInterface("delete") {
        @Override
        public String execute(String[] args) throws Exception {
            int index = 1;
            String parameter = args[index++];
            
            if (parameter.equalsIgnoreCase("guid")) {
                parameter = args[index++];
                return deleteGuid(parameter);
            } 
            
            return COMMAND_UNSUPPORTED;
        }

        @Override
        public String getHelp(int width) {
            return "Delete guid";
        }
    };
    
    private CommandInterface update = new CommandInterface("update") {
        @Override
        public String execute(String[] args) throws Exception {
            int index = 1;
            String parameter = args[index++];
            
            // Needs exactly five words: update, offset, guid, group and the time value; any other
            // count falls through to the unsupported message.
            if (parameter.equalsIgnoreCase("offset") && args.length == 5) {
                return setGuidGroupOffset(args[index++], args[index++], args[index++]);
            }
            
            return COMMAND_UNSUPPORTED;
        }

        @Override
        public String getHelp(int width) {
            return "Delete guid";
        }
    };
    
    /**
     * Arguments are read as flag/value pairs: i is advanced once inside the body to reach the
     * value and once more by the loop, so "-cm U -user A" sets clusterUrl and then user. A
     * trailing flag without a value ends parsing, and an unknown flag is reported on stderr and
     * skipped.
     */
    public static void main(String[] args) throws URISyntaxException {
        String clusterUrl = "http://cluster-manager.example:8080";
        String user = "test";
        String password = "test";
        
        for (int i = 0; i < args.length; i++) {
            String flag = args[i++].trim();
            if (i >= args.length) {
                break;
            } else {
                if (flag.equals("-cm")) {
                    clusterUrl = args[i];
                } else if (flag.equals("-user")) {
                    user = args[i];
                } else if (flag.equals("-password")) {
                    password = args[i];
                } else {
                    System.err.println(args[0] + " Drc Client Admin argument parse failed: " + flag + " in " + Arrays.toString(args));
                }
            }
        }
        
        GuidAdmin admin = new GuidAdmin(clusterUrl, user, password);
        admin.run();
    }
    
    /**
     * The ZooKeeper address is the cluster URL's host plus port 2181, with an empty password and a
     * 10000 ms session timeout. ZookeeperSource.getInstance keeps the first instance it creates,
     * so a second GuidAdmin in the same JVM reuses the first address. A malformed URL throws
     * URISyntaxException.
     */
    public GuidAdmin(String clusterUrl, String user, String password) throws URISyntaxException {
        this.clusterUrl = clusterUrl;
        this.user = user;
        this.password = password;
        URI controllerUrl = new URI(clusterUrl);
        zk = ZookeeperSource.getInstance(controllerUrl.getHost() + ":2181", "", 10000);
        shell = new CommandInterpreter(shellExceptionListener);
        shell.setPrompt("drc->");
        shell.add(show);
        shell.add(create);
        shell.add(delete);
        shell.add(update);
    }
    
    public void run() {
        shell.run();
    }
    
    /*************************************** Get guid information methods **************************************/
    
    public String showAllGuids() throws InterruptedException, GuidNotExistsException, KeeperException {
        // Names are joined with newlines and no trailing newline; an empty list gives "No guid
        // found".
        String[] guids = getAllGuids();
        if (guids.length <= 0) {
            return "No guid found";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < guids.length; i++) {
            buffer.append(guids[i]);
            if (i < guids.length - 1) {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }
    
    /**
     * Names come back sorted case-insensitively by ZookeeperSource.getChildren. A missing
     * /drc/guids node becomes GuidNotExistsException, and other ZooKeeper errors propagate.
     */
    public String[] getAllGuids() throws InterruptedException, GuidNotExistsException, KeeperException {
        try {
            return zk.getChildren(GUID_PATH);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE) {
                throw new GuidNotExistsException(GUID_PATH + " not existed");
            }
            throw e;
        }

    }
    
    public String showTableRelatedGuid(String table) throws InterruptedException, GuidNotExistsException, KeeperException {
        String[] guids = getAllGuids();
        StringBuffer buffer = new StringBuffer();
        for (String guid : guids) {
            // The text after the last dot is compared with the table, ignoring case, so
            // "db.orders" matches "ORDERS"; a name without a dot gives -1 and is compared whole.
            int index = guid.lastIndexOf('.');
            if (guid.substring(index + 1).equalsIgnoreCase(table)) {
                buffer.append(guid).append("\n");
            } 
        }
        if (buffer.length() > 0) {
            // Drops the trailing newline of the last match.
            buffer.deleteCharAt(buffer.length() - 1);
            return buffer.toString();
        } else {
            return "No guid matched";
        }
    }
    
    public String showGuidWithDetails(String guid) throws InterruptedException, GuidNotExistsException, KeeperException, IllegalGuidPartitionDetailFormatException {
        return getGuidDetails(guid).toString();
    }
    
    public String showGuidWithMoreDetails(String guid) throws InterruptedException, GuidNotExistsException, KeeperException, IllegalGuidPartitionDetailFormatException {
        return getGuidDetails(guid).toDetailedString();
    }
    
    /**
     * Builds a Guid from the partition children of /drc/guids/guidName, reading each child's data
     * as JSON, and sets the guid and partition names from the path rather than from the JSON.
     */
    public Guid getGuidDetails(String guidName) throws InterruptedException, GuidNotExistsException, KeeperException, IllegalGuidPartitionDetailFormatException {
        Guid guid = new Guid(guidName);
        // Holds the name of the partition being parsed, so that a parse failure reports which one
        // failed.
        String name = null;
        try {
            name = guidName;
            String guidNodePath = GUID_PATH + "/" + name;
            String[] listOfPartitionName = zk.getChildren(guidNodePath);
            for (int i = 0; i < listOfPartitionName.length; i++) {
                name = listOfPartitionName[i];
                String partitionNode = guidNodePath + "/" + name;
                byte[] partitionContent = zk.getData(partitionNode);
                // getData returns null on any read failure; the guid is then returned at once,
                // holding only the partitions parsed so far.
                if (partitionContent == null) {
                    return guid;
                }

                ObjectMapper mapper = new ObjectMapper();
                Guid.Partition partition = null;
                try {
                    partition = mapper.readValue(partitionContent, Guid.Partition.class);
                } catch (Exception e) {
                    logger.error("parse partition failed: ", e);
                    throw new IllegalGuidPartitionDetailFormatException(guidName, name, partitionContent);
                }
                partition.setGuid(guidName);
                partition.setName(name);
                guid.addPartitions(partition);
            }
            return guid;
        } catch (KeeperException e) {
            // getData catches its own errors, so a KeeperException here comes from getChildren,
            // and NONODE means the guid node itself is missing.
            if (e.code() == KeeperException.Code.NONODE) {
                throw new GuidNotExistsException(guidName + " not existed");
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Lists the guids under /drc/offsets/group, one per line; an empty list and a missing group
     * are reported differently.
     */
    public String showGroupAskedGuid(String group) throws GuidNotExistsException, InterruptedException, KeeperException {
        String guidNodePath = OFFSET_PATH + "/" + group;
        try {
            String[] listOfGuids = zk.getChildren(guidNodePath);
            if (listOfGuids.length == 0) {
                return "No guid related";
            }
            
            StringBuffer buffer = new StringBuffer();
            for (String guid : listOfGuids) {
                buffer.append(guid).append("\n");
            }
            buffer.deleteCharAt(buffer.length() - 1);
            return buffer.toString();
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE) {
                throw new GuidNotExistsException(group + " not existed");
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Reads /drc/offsets/group/guid/P/offset for each partition P and prints one line per
     * partition under a header, showing gmt and checkpoint as raw seconds with the formatted time
     * in parentheses.
     */
    public String showOffsetsOfGroup(String guid, String group) throws IOException, InterruptedException, GuidNotExistsException, KeeperException {
        String guidNodePath = OFFSET_PATH + "/" + group + "/" + guid;
        try {
            String[] listOfPartitions = zk.getChildren(guidNodePath);
            if (listOfPartitions.length == 0) {
                return "No partitions related";
            }
            
            StringBuffer buffer = new StringBuffer();
            buffer.append("[partition] [gmtModified] [checkpoint]\n");
            for (String partition : listOfPartitions) {
                byte[] offset = zk.getData(guidNodePath + "/" + partition + "/offset");
                // getData returns null when the read fails; that partition is left out.
                if (offset == null) {
                    continue;
                }
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode offsetRoot = mapper.readTree(offset);
                    String gmtModified = offsetRoot.get("gmt").asText();
                    JsonNode checkpointJson = offsetRoot.get("checkpoint");
                    // The checkpoint value is the element at index 4 of the checkpoint array.
                    String checkpoint = checkpointJson.get(4).asText();
                    // Both values are epoch seconds, multiplied by 1000 for Timestamp; a gmt of 60
                    // becomes 60000 ms. A value that is not numeric throws NumberFormatException.
                    buffer.append(String.format("%s %s(%s) %s(%s)\n", partition, gmtModified, df.format(new Timestamp(Long.parseLong(gmtModified) * 1000)), 
                            checkpoint, df.format(new Timestamp(Long.parseLong(checkpoint) * 1000))));
                } catch (JsonProcessingException e) {
                    // The first offset that is not JSON ends the listing, and its raw bytes are
                    // returned instead.
                    return "execute failed because API not supported or cluster manager service error\n" + "the specific error response is: \n" + new String(offset);
                }
            }
            // Removes the last newline; if every offset read was null, only the header remains and
            // its newline is the one removed.
            buffer.deleteCharAt(buffer.length() - 1);
            return buffer.toString();
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE) {
                throw new GuidNotExistsException(guidNodePath + " not existed");
            } else {
                throw e;
            }
        }
    }
    
    /*************************************** Load/Reload a guid methods ****************************************/
    
    public String loadGuid(String guid) throws IllegalStateException, ClientProtocolException, IOException {
        // The four endpoints used (/guid/load, /guid/setvalid, /guid/cleanguid and /offset/init)
        // share operateGuidThroughClusterManager and send a null group or offset where none
        // applies.
        return operateGuidThroughClusterManager("/guid/load", guid, null, null);
    }
    
    public String validGuid(String guid) throws IllegalStateException, ClientProtocolException, IOException {
        return operateGuidThroughClusterManager("/guid/setvalid", guid, null, null);
    }
    
    /***************************************** Delete a guid methods ****************************************/
    
    public String deleteGuid(String guid) throws IllegalStateException, ClientProtocolException, IOException {
        return operateGuidThroughClusterManager("/guid/cleanguid", guid, null, null);
    }
    
    /*************************************** Initialization and update of guid's group methods *********************/

    public String initializeGuidGroupOffset(String guid, String group) throws IllegalStateException, ClientProtocolException,
            IOException {
        return operateGuidThroughClusterManager("/offset/init", guid, group, null);
    }
    
    /**
     * set a guid group's offset through cluster manager api
     */
    public String setGuidGroupOffset(String guid, String group, String offset) throws IllegalStateException, ClientProtocolException,
    IOException {
        try {
            // A value in the df pattern is turned into epoch seconds by dividing the parsed
            // milliseconds by 1000.
            offset = Long.toString(df.parse(offset).getTime() / 1000);
        } catch (Exception e) {
            // If parsing fails, the raw text is sent unchanged only when it is exactly 10
            // characters long, as a ten-digit seconds value is; any other length throws.
            if (offset.length() != 10) {
                throw new IllegalArgumentException("offset not match timestamp format");
            }
        }
        return operateGuidThroughClusterManager("/offset/update2", guid, group, offset);
    }
    
    /**
     * POSTs guid, plus group and offset when they are non-null, as form fields to clusterUrl +
     * restUrl. A JSON reply whose isSuccess is true gives "execute successfully", and one with
     * isSuccess false gives the server's errMsg. A reply that is not JSON is returned whole inside
     * a failure message.
     */
    private String operateGuidThroughClusterManager(String restUrl, String guid, String group, String offset) throws IllegalStateException, ClientProtocolException,
            IOException {
        HttpClient client = new HttpClient();
        Map<String, String> posts = new HashMap<String, String>();
        posts.put("guid", guid);
        if (group != null) {
            posts.put("group", group);
        }
        if (offset != null) {
            posts.put("offset", offset);
        }
        String response = client.post(clusterUrl + restUrl, posts).getString();
        String responseMessage = null;
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response);
            if (root.get("isSuccess").asBoolean()) {
                responseMessage = "execute successfully";
            } else {
                responseMessage = "execute failed because " + root.get("errMsg").asText();
            }
        } catch (JsonProcessingException e) {
            responseMessage = "execute failed because API not supported or cluster manager service error\n" + "the specific error response is: \n" + response;
        }
        return responseMessage;
    }
}
