/*
 * Holds a client's ip, port, partitions, gmt, connection limit, consumer and password as a mutable
 * bean with plain getters and setters. No setter validates its value.
 */
package com.aliyun.drc.clustermanager;

/**
 * The class which contains the DRC client's essential information 
 *
 */
public class RegisteredClient {

    
    private String  ip;   
    private int     port;   
    private String  partitions; 
    /**
     * Like port and maxconns, this int reads 0 until its setter is called.
     */
    private int     gmt;    
    private int     maxconns; 
    private String  consumer;   
    private String  password;   
    
    
    /**
     * Has a void return type, so this is an ordinary method with an empty body, and instances come
     * from the implicit no-argument constructor.
     */
    public void RegisterClient(){
        
    }
    
    
    
    public void setIp(String ip){
        this.ip = ip;
    }
    
    
    public final String getIp(){
        return this.ip;
    }
    
    
    public void setPort(int port){
        this.port = port;
    }
    
    
    public int getPort(){
        return this.port;
    }
    
    
    public void setPartitions(String partitions){
        this.partitions = partitions;
    }
    
    
    public final String getPartitions(){
        return this.partitions;
    }
    
    
    public void setGmt(int gmt){
        this.gmt = gmt;
    }
    
    
    public int getGmt(){
        return this.gmt;
    }
    
    
    @Override
    public String toString(){
    	// Each field is followed by the platform line separator, so the text ends with one.
    	// maxconns, consumer and password are not included.
    	String newline = System.getProperty("line.separator");
        StringBuffer content = new StringBuffer();
        
        content.append("ip:" + this.ip).append(newline);
        content.append("port:" + this.port).append(newline);
        content.append("partition:" + this.partitions).append(newline);
        content.append("gmt:" + this.gmt).append(newline);
        
        return content.toString();
    }



	
	public int getMaxconns() {
		return maxconns;
	}



	
	public void setMaxconns(int maxconns) {
		this.maxconns = maxconns;
	}



	
	public String getConsumer() {
		return consumer;
	}



	
	public void setConsumer(String consumer) {
		this.consumer = consumer;
	}



	
	public String getPassword() {
		return password;
	}



	
	public void setPassword(String password) {
		this.password = password;
	}
}
