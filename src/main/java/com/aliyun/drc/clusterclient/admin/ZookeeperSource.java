/*
 * Wraps one lazily opened ZooKeeper client, held in a static field shared by every instance,
 * behind simple list, read, create, set and exists calls. getInstance keeps the first instance it
 * builds, so later callers share its address, password and timeout. Every operation goes through
 * getZk, which opens the connection on first use and waits for process to report SyncConnected
 * through a latch; process also closes and reopens the client when the session expires. Most calls
 * log and swallow ZooKeeper errors and return null or false, while getChildren throws them to the
 * caller.
 */
package com.aliyun.drc.clusterclient.admin;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperSource implements Watcher {
    
    private static Logger logger = LoggerFactory.getLogger(ZookeeperSource.class);
    
    /**
     * volatile, so the unlocked first read in getZk sees a client that was published under the
     * class lock.
     */
    private static volatile ZooKeeper zk = null;

    /**
     * Non-null only while getZk is waiting for the first connection; process counts it down.
     */
    private static CountDownLatch latch = null;
    
    private static ZookeeperSource zkSource = null;

    private final String zkHostPort;
    
    private final String zkPassword;
    
    private final int zkSessionTimeout;
    
    public ZookeeperSource(String hostPort, String password, int sessionMilliTimeout) {
        zkHostPort = hostPort;
        zkPassword = password;
        this.zkSessionTimeout = sessionMilliTimeout;
    }
    
    /**
     * Only the first call creates the instance; the arguments of later calls are ignored.
     */
    public static ZookeeperSource getInstance(String hostPort, String password, int zkSessionTimeout) {
        if (zkSource == null) {
            logger.info("init zk connect: " + hostPort + ", timeout: " + zkSessionTimeout);
            zkSource = new ZookeeperSource(hostPort, password, zkSessionTimeout);
        }
        return zkSource;
    }
    
    /**
     * Returns null until the three-argument form has run.
     */
    public static ZookeeperSource getInstance() {
        return zkSource;
    }
    
    /**
     * Connects on first use, double-checked under the class lock, and waits up to 10 s for
     * SyncConnected. After a timeout or interrupt it returns the client even if not connected;
     * after an IOException it throws IllegalStateException.
     */
    private ZooKeeper getZk() {
        // Read once, so a close on another thread cannot null it between the check and the return.
        ZooKeeper client = zk;
        if (client == null) {
            synchronized(ZookeeperSource.class) {
                if (zk == null) {
                    latch = new CountDownLatch(1);
                    try {
                        // Registers this object as the default watcher, so connection state
                        // changes reach process and release the latch.
                        zk = new ZooKeeper(zkHostPort, zkSessionTimeout, this, 0, zkPassword.getBytes());
                    } catch (IOException e) {
                        logger.error("connect zk failed: ", e);
                        throw new IllegalStateException("connect zk failed: " + zkHostPort, e);
                    }
                    
                    long startTime = System.currentTimeMillis();
                    try {
                        // The result of await is ignored: after 10 s the client is kept even if it
                        // has not connected.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        logger.error("zk connect interrupted: ", e);
                    } finally {
                        logger.info("zk init cost: " + (System.currentTimeMillis() - startTime) + "(ms)");
                        // Cleared so that SyncConnected events after later reconnects find no
                        // latch to count down.
                        latch = null;
                    }
                }
                client = zk;
            }
        }
        return client;
    }
    
    /**
     * Returns null for a missing node, for any other KeeperException and on interrupt; callers
     * treat null as no data.
     */
    public byte[] getData(String node) {
        try {
            return getZk().getData(node, false, null);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE) {
                logger.error("node not exists: " + node);
            } else {
                logger.error("node not exists: ", e);
            }
        } catch (InterruptedException e) {
            logger.error("get node data interrupted: ", e);
        }
        return null;
    }
    
    /**
     * Unlike the other calls, this one throws ZooKeeper errors. Results are sorted
     * case-insensitively, e.g. "b", "A", "c" becomes "A", "b", "c".
     */
    public String[] getChildren(String node) throws KeeperException, InterruptedException {
        List<String> list = getZk().getChildren(node, false);
        String[] childrenArrays = new String[list.size()];
        list.toArray(childrenArrays);
        Arrays.sort(childrenArrays, String.CASE_INSENSITIVE_ORDER);
        return childrenArrays;
    }
    
    /**
     * The two flags pick one of four modes; for example, a sequence without ephemeral gives
     * PERSISTENT_SEQUENTIAL, where ZooKeeper appends a counter to the name. The node gets an open
     * ACL, and the method returns the created path, or null on failure.
     */
    public String createNode(String node, byte[] data, boolean autoAddSequence, boolean ephemeral) {
        CreateMode mode;
        
        if (autoAddSequence && ephemeral) {
            mode = CreateMode.EPHEMERAL_SEQUENTIAL;
        } else if (!autoAddSequence && ephemeral) {
            mode = CreateMode.EPHEMERAL;
        } else if (autoAddSequence && !ephemeral) {
            mode = CreateMode.PERSISTENT_SEQUENTIAL;
        } else {
            mode = CreateMode.PERSISTENT;
        }
        
        try {
            logger.debug("create node: " + node + ", mode: " + mode);
            return getZk().create(node, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
        } catch (KeeperException e) {
            logger.error("create node " + node + " failed: " + e);
        } catch (InterruptedException e) {
            logger.error("create node " + node + " interrupted: " + e);
        }
        return null;
    }

    public void setData(String node, byte[] data) {
        try {
            // Version -1 tells ZooKeeper to skip the version check and overwrite whatever is
            // stored.
            getZk().setData(node, data, -1);
        } catch (KeeperException e) {
            logger.error("Set node data " + node + " failed: ", e);
        } catch (InterruptedException e) {
            logger.error("Set node data " + node + " interrupted: ",  e);
        } 
    }
    
    public boolean existsNode(String node) {
        try {
            // Returns false both when the node is absent and when the check itself fails.
            if (getZk().exists(node, false) == null) {
                return  false;
            }
            return true;
        } catch (KeeperException e) {
            logger.error("judge if " + node + " exists failed: ", e);
        } catch (InterruptedException e) {
            logger.error("judge if " + node + " exists interrupted: ", e);
        }
        return false;
    }
    
    public void close() {
        logger.debug("close zk");
        // Takes the same class lock as the connect path in getZk; if close is interrupted, zk
        // stays set.
        synchronized(ZookeeperSource.class) {
            if (zk != null) {
                try {
                    zk.close();
                    zk = null;
                } catch (InterruptedException e) {
                    logger.error("close zk interrupted: ", e);
                }
            }
        }
    }

    @Override
    public void process(WatchedEvent event) {
        // SyncConnected releases a waiting getZk. Expired closes the dead client and calls getZk,
        // which opens a new one and waits up to 10 s for it.
        if (event.getState() == Event.KeeperState.SyncConnected) {
            if (latch != null) {
                latch.countDown();
            }
        } else if (event.getState() == Event.KeeperState.Expired) {
            logger.info("zk session expired. now rebuilding");
            close();
            getZk();
        } 
    }
}
