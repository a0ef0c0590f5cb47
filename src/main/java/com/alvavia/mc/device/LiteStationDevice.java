/*
 * Persists a device with its network addresses and offers static lookups between product codes and
 * names. TYPES holds {code, name} rows; getProductCode finds a code by exact name, while
 * getProductName finds a name by code prefix and otherwise falls back to the first token of the
 * product string. getNetAddresses is mappedBy liteStationDevice, so NetAddress owns the link
 * through its DEVICE_ID column and each address must point at its device before it is persisted.
 */
package com.alvavia.mc.device;

import com.app.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import unnamed.Messages;

/**
 * Lite station device
 */
@Entity
public class LiteStationDevice extends Device {

    /**
     * Each row pairs a product code at index 0 with a product name at index 1; row order decides
     * which match the lookups return first.
     */
    protected static final String[][] TYPES = new String[][] {
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") },
            { Messages.getMessage(""), Messages.getMessage("") }

    };
    
    /**
     * Returns the code of the first row whose name equals productName exactly, or null when none
     * does; a null productName throws NullPointerException.
     */
    public static String getProductCode(String productName) {
        
        for (int i = 0; i < TYPES.length; i++) {
            String[] type = TYPES[i];
            if (productName.equals(type[1])) {
                return type[0];
            }
        }
        return null;

    }
    
    /**
     * Prefix test against the string Messages returns for this key; a null ipaddr throws
     * NullPointerException.
     */
    public static boolean isApipaAddress(String ipaddr) {
        return ipaddr.startsWith(Messages.getMessage("169.254."));
    }
    
    /**
     * Starts as an empty list so addNetAddress works on a new instance before the provider sets
     * the collection.
     */
    protected List<NetAddress> netAddresses = new ArrayList<NetAddress>();
    
    public LiteStationDevice() {
        
    }
    
    /**
     * Appends to the in-memory list only and does not set the address's liteStationDevice, so
     * callers also call setLiteStationDevice for the link to be stored.
     */
    @Transient
    public void addNetAddress(NetAddress netAddress) {
        netAddresses.add(netAddress);
    }
    
    /**
     * Returns the live list, so changes made through it change the entity's collection.
     */
    @OneToMany(mappedBy="liteStationDevice")
    public List<NetAddress> getNetAddresses() {
        return netAddresses;
    }
    
    public void setNetAddresses(List<NetAddress> netAddresses) {
        this.netAddresses = netAddresses;
    }
    
    public LiteStationDevice(String hwaddr, String ipaddr, String product) {
        this(hwaddr,ipaddr,product,0);
    }
    
    public static String getProductName(String product) {
        // Returns the name of the first row whose code is a prefix of product, so an earlier row
        // wins over a later one that also matches.
        for (int i = 0; i < TYPES.length; i++) {
            String[] data = TYPES[i];
            if (data[0].length() > 0 && product.startsWith(data[0])) { // the code table's entries are blank
                return data[1];
            }
        }
        // With no prefix match the first token is returned, or product unchanged when there is
        // none; a null product throws NullPointerException.
        StringTokenizer tok = new StringTokenizer(product,"");
        if(tok.countTokens()>0) {
            return tok.nextToken();
        }
        
        
        return product;
    }
    
    /**
     * Sets state through the inherited setters, with product also supplying the version value.
     */
    public LiteStationDevice(String hwaddr, String ipaddr, String product,int reserved) {
        super();
        setProduct(product);
        setHwaddr(hwaddr);
        setIpaddr(ipaddr);
        setVersion(product);
        
    }
    
    
    @Entity
    public static class NetAddress {
        private long id;
        private InetAddress inetAddress;
        
        private byte[] hwaddr;
        private LiteStationDevice liteStationDevice;
        
        public InetAddress getInetAddress() {
            return inetAddress;
        }
        
        @ManyToOne
        @JoinColumn(name="DEVICE_ID",nullable=false)
        public LiteStationDevice getLiteStationDevice() {
            return liteStationDevice;
        }
        
        /**
         * No-argument constructor for the JPA provider.
         */
        protected NetAddress() {}
        
        public NetAddress(byte[] hwaddr, InetAddress inetAddress) {
            // Stores what NetworkUtils.copyOf returns for length 6, whereas setHwaddr keeps the
            // given array reference, shared with its caller.
            this.hwaddr = NetworkUtils.copyOf(hwaddr, 6);
            this.inetAddress = inetAddress;
        }
        public void setInetAddress(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
        }
        
        public void setHwaddr(byte[] hwaddr) {
            this.hwaddr = hwaddr;
        }
        
        /**
         * Boxes the primitive id, so this reads 0 before the provider assigns a key, and
         * setId(null) throws NullPointerException on unboxing.
         */
        @Id
        @GeneratedValue
        public Long getId() {
            return id;
        }
        public byte[] getHwaddr() {
            return hwaddr;
        }
        public void setLiteStationDevice(LiteStationDevice liteStationDevice) {
            this.liteStationDevice = liteStationDevice;
        }
        
        public void setId(Long id) {
            this.id = id;
        }
        
        

    }
}
