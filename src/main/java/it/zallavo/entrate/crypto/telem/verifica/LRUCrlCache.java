/*
 * Bounded cache that evicts the least recently accessed entry, used here for X509 CRLs keyed by
 * String. Lookups, inserts and snapshots are serialized by one fair semaphore, which is static and
 * so shared by every cache instance. read copies the keys and the map under that lock, then
 * formats each CRL's issuer and next update date outside it.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.security.cert.X509CRL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class LRUCrlCache<K, V> extends LinkedHashMap<K, V>
{
	/**
	 * A single fair permit shared by all instances, so operations on different caches also wait
	 * for each other.
	 */
	private static Semaphore mutex = new Semaphore(1, true);
	private static final long serialVersionUID = 1L;
  
    /**
     * Called by LinkedHashMap after each insert. With capacity 2: put a, put b, get a, put c
     * evicts b.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        return size() > capacity;
    }
      
    public LRUCrlCache(int capacity) 
    {
        // Access order is set to true, so get and put move an entry to the end. The initial size
        // of capacity+1 with load factor 1.0 holds a full cache plus the entry about to be evicted
        // without growing.
        super(capacity+1, 1.0f, true);  
        this.capacity = capacity;
    }
  
    private final int capacity;
  
    /**
     * Returns null on a miss. A hit goes through get, which makes the entry the most recently
     * used.
     */
    public V find(K key) {
    	try
    	{
    		CTLog.log5("Entrato nel blocco sincronizzato gestione cache LRU "); 
    		mutex.acquireUninterruptibly();
      
    		if (!containsKey(key)) 
    		{      
    			return null;
    		}
    		V value = get(key);
    		return value;
    	}
    	finally
    	{
    		CTLog.log5("Fine blocco sincronizzato gestione cache LRU");
    		mutex.release();
    	}
    }
  
    /**
     * Both branches call put, which inserts or replaces the value and moves the key to the most
     * recent position. The log line casts the key to String, so keys are expected to be Strings.
     */
    public void set(K key, V value) 
    {
    	try
    	{
    		CTLog.log5("Entrato nel blocco sincronizzato gestione cache LRU "); 
    		mutex.acquireUninterruptibly();
    		
    		if (!containsKey(key)) 
    		{
    			put(key, value);
    			CTLog.log5("crl " + (String) key + " aggiunta in memoria cache ");
    		}
    		else
    		{
    			put(key, value);
    			CTLog.log5("crl " + (String) key + " aggiornata in memoria cache");
    		}
    	}
    	finally
    	{
    		mutex.release();
    		CTLog.log5("Fine blocco sincronizzato gestione cache LRU");
    	}
    }
    
    /**
     * Returns one line per cached CRL, from least to most recently used. Values must be X509CRL.
     */
    public String[] read()
    {
    	CTLog.log4("Richiesta la lettura della cache ");
    	String[] crls = null; 
    	int curr = 0;
    	 
    	//Crea un iteratore sulla cache
    	Iterator<K> keySetItr = null;
    	LinkedHashMap map = null;
    	
    	int count = 0;
    	try{
        	CTLog.log5("Entrato nel blocco sincronizzato gestione cache LRU "); 
        	mutex.acquireUninterruptibly();
        	map = (LinkedHashMap) this.clone();
        	keySetItr = new ArrayList<K>(keySet()).iterator();
        	count = this.size();
        	crls = new String[count];
    		
    	}
    	finally{
    	  	mutex.release();
        	CTLog.log5("Fine blocco sincronizzato gestione cache LRU"); 
    	}
    	CTLog.log4("La dimensione della cache in memoria e': " + count);
    	

    	while(keySetItr.hasNext()){
    		String key = (String) keySetItr.next();
    		X509CRL crl_entry =(X509CRL) map.get(key);
    		String s = "";
    		// Indexes below 10 get a leading zero, so entry 3 starts with "03:".
    		if(curr < 10)
        		s ="0"+ curr + ":";
    		else
    			s = curr + ":";
    		Date data = crl_entry.getNextUpdate();		
    		// Next update is shown in Rome time. A full line looks like
    		// "03:key-issuerDN-dd-MM-yyyy:HH-mm-ss".
    		DateFormat formatter = new SimpleDateFormat ("dd-MM-yyyy:HH-mm-ss");
    			formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
    			String dateFormatted = formatter.format(data);
    		 s = s + key + "-" + crl_entry.getIssuerDN() + "-" + dateFormatted ;
    		 CTLog.log4(s);
    		 crls[curr] = s;
    		 curr++;
    	}// while

    return crls;
    } 
    	
   
    
    
    /**
     * Calls put directly, skipping the semaphore and the logging in set.
     */
    public static void main(String args[]) throws Exception
    {
    LRUCrlCache<String, String> cache = new LRUCrlCache<String, String>(20);
    cache.put("1", "1");
    cache.put("2", "2");
    cache.put("3", "3");
    }
 
  }
