package com.norverex.core.integration;

import com.norverex.core.Log;
import com.norverex.core.util.ByteBufferArray;
import com.norverex.core.util.DirectAccessByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataMap 
{
	private static final String TAG = "MapData"; 
    
	private static final ByteBufferArray zeroLengthByte = new ByteBufferArray(new byte[0]);
    private static final StringBuffer stringBuff = new StringBuffer(32);
    
    private int numValues;
    private MapValue[] mapValues = new MapValue[10];
    
    /**
     * Used to create empty data map from previously added values.
     */
    public DataMap() { }

    /**
     * Rebuilds map from packet body.
     *
     * @param data Complete packet body.
     */
    public DataMap(final ByteBufferArray data) throws OutOfMemoryError {
        parseMapPackets(data);
    }

    /**
     * Adds an object which can be converted to byte array.
     */
    public void add(String key, String val)  {
    	try {
			add(key, new ByteBufferArray(val.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			add(key, new ByteBufferArray(val.getBytes()));
		}
    }
    
    /**
     * Inserts a DataMap object under the specified key.
     */
    public void add(final String key, final DataMap map) {
        add(key, new ByteBufferArray(map.toByteData()));
    }

    /**
     * Appends a new entry associating the specified array with the specified key in this Map object.
     *
     * @param key The header to map the value to.
     * @param val The data to map to the header.
     */
    public void add(final String key, final ByteBufferArray val) 
    {
        if (val != null) {
            try 
            {
            	++numValues;
            	if (numValues >= mapValues.length)
            	{
            		MapValue[] largerValuesArray = new MapValue[mapValues.length*2];
            		System.arraycopy(mapValues, 0, largerValuesArray, 0, numValues-1);
            		mapValues = largerValuesArray;
            	}
            	
            	mapValues[numValues-1] = new MapValue(key, val);
            }
            catch (Exception e)
            {
                Log.e(TAG, "addHeader", e);
            }
        }
    }

    /**
     * Appends the specified data to the value of the last added entry, if its key matches the given key.
     *
     * @param key Key of the last added entry.
     * @param val Data to append.
     */
    private void appendLastHeader(final String key, final ByteBufferArray val) 
    {
        try {
        	MapValue appendMap = mapValues[numValues-1];
        	
            if (appendMap.key.equalsIgnoreCase(key)) {
                final int newSize = appendMap.val.size() + val.size();
                byte[] newData = new byte[newSize];
                System.arraycopy(appendMap.val.toByteArray(), 0, newData, 0, appendMap.val.size());
                System.arraycopy(val.toByteArray(), 0, newData, appendMap.val.size(), val.size());
                appendMap.val = new ByteBufferArray(newData);
            }
            else {
                Log.e(TAG, "Header keys don't match!!!");
            }
            
        }
        catch (Exception e) {
            Log.e(TAG, "appendHeader", e);
        }
    }

    /**
     * @return The number of key/value pairs in the map
     */
    public int size() {
        return numValues;
    }

    /**
     * Returns the key for the specified index
     */
    public String getKeyAt(final int index) {
        return mapValues[index].key;
    }

    /**
     * @return the value under the specified index
     */
    public ByteBufferArray getValueAt(final int index) {
        return mapValues[index].val;
    }

    /**
     * Checks if there are any elements in this map,
     * @return True if there are no elements, false otherwise
     */
    public boolean isEmpty()
    {
    	return numValues == 0;
    }
    
    /**
     * Obtains the value associated with the specified key in this Map object. If the specified key is not found, null is returned.
     */
    private ByteBufferArray get(final String key) {
    	String lowerCaseKey = key.toLowerCase();
    	for(int i=0; i < numValues; ++i)
    	{
    		if (mapValues[i].matchesKey(lowerCaseKey))
    			return mapValues[i].val;
    	}
    	
    	return null;
    }
    
    public long getValueLong(final String key, long defaultVal) 
    {
    	String val = getValueString(key);
    	if (val != null)
    	{
    		try
    		{
    			defaultVal = Long.parseLong(val);
    		}
    		catch (Exception e) {}
    	}
    	
    	return defaultVal;
    }
    
    public int getValueInt(final String key, int defaultVal) 
    {
    	String val = getValueString(key);
    	if (val != null)
    	{
    		try
    		{
    			defaultVal = Integer.parseInt(val);
    		}
    		catch (Exception e) {}
    	}
    	
    	return defaultVal;
    }
    
    public double getValueDouble(final String key, double defaultVal) {
    	String val = getValueString(key);
    	if (val != null)
    	{
    		try
    		{
    			defaultVal = Double.parseDouble(val);
    		}
    		catch (Exception e) {}
    	}
    	
    	return defaultVal;
    }
    
    public String getValueString(final String key) {
        ByteBufferArray data = get(key); 
        if (data == null) {
            return null;
        }
        try {
            return data.toString();
        } catch (Exception e) {
            // fall back to the default java conversion
            return new String(data.toByteArray());
        }
    }

    public DataMap getValueDataMapAt(final int index) {
        return new DataMap(getValueAt(index));
    }
    
    public DataMap getValueDataMap(final String key)
    {
    	ByteBufferArray data = get(key);
    	// if we didn't get data from this data map using the key.
    	if (data == null)
    	{
    		int lastIndex = 0;
    		int index = 0;
    		DataMap curr = this;
    		// parse key as a recursive string. {key}.{subKey}
    		while ((index = key.indexOf('.', lastIndex)) != -1 && lastIndex < key.length())
    		{
    			curr = curr.getValueDataMapAux(key.substring(lastIndex, index));
    			// okay currDataMap can be null, since we could be pulling empty or null datamaps from the server.
    			// so we need to be able to handle null pointers within this case.
    			if (curr == null) { return null; }
    			
    			lastIndex = index+1;
    		}
    		
    		return curr.getValueDataMapAux(key.substring(lastIndex));
    	}
    	
    	return new DataMap(data);
    }
    
    private DataMap getValueDataMapAux(final String key) {
        // Get data for key.
        ByteBufferArray data = get(key);
        return data == null ? null : new DataMap(data);
    }

    public byte[] toByteData()
    {
    	DirectAccessByteArrayOutputStream bout = new DirectAccessByteArrayOutputStream();
    	try
    	{
	    	for(int i=0; i < numValues; ++i)
	    	{
	    		MapValue mapVal = mapValues[i];
		    	String key = mapVal.key;
		    	byte[] val = mapVal.val.toByteArray();
		    	
		    	if (val != null && key != null)
		    	{
		        	int off = 0;
		        	do
		        	{
			        	bout.write(key.getBytes());
			        	//terminate key
			        	bout.write(0);
			        	// length o array
			        	int len = Math.min(val.length - off, 0xFFFF);
			        	bout.write((byte)((len >>> 8) & 0xFF));
			        	bout.write((byte)((len >>> 0) & 0xFF));
			        	// array itself
			        	bout.write(val, off, len);
			        	off += len;
		        	}
		        	while (off < val.length);
		    	}
	    	}
    	}
    	catch (IOException e)
    	{
    		Log.e(TAG, "toByteData", e);
    	}
    	
    	return bout.toByteArray();
    }
    
    private void parseMapPackets(final ByteBufferArray body) {
    	if (body != null) {
	        String lastKey = "";
	        
	        int index = 0;
	        while (index < body.size()) 
	        {
	            // Make sure we have a key.
	            int keyStartIndex = index;
	            int keyEndIndex = -1;
	
	        	for(int i=keyStartIndex; i < body.size(); ++i)
	        	{
	        		if (body.at(i) == 0) {
	        			keyEndIndex = i; 
	        			break;
	        		}
	        	}
	        	
	            if (keyEndIndex == -1) {
	                Log.e(TAG, "Never found data map terminator for key - invalid data?");
	                return;
	            }
	
	            if (keyStartIndex == keyEndIndex) {
	                Log.e(TAG, "Given terminator implies 0 length key - invalid data?");
	                return;
	            }
	
	            // Make sure we have a length.
	            String currKey = convertKeyBytes(new ByteBufferArray(body.getOriginalBytes(), keyStartIndex+body.getOffset(), keyEndIndex+body.getOffset()));
	
	            byte lenBytes[] = {body.at(keyEndIndex + 1), body.at(keyEndIndex + 2)}; 
	            int dataSize = ((lenBytes[0] & 0xFF) << 8) + (lenBytes[1] & 0xFF);
	
	            int dataStartIndex = keyEndIndex + 3;
	
	            // Make sure we have data if its needed.
	            if (dataSize > 0) 
	            {
	                int startIndex = dataStartIndex + body.getOffset(); 
	                int endIndex = startIndex + dataSize;
	                
	                ByteBufferArray byteData = new ByteBufferArray(body.getOriginalBytes(), startIndex, endIndex);
	                
	                if (!currKey.equals(lastKey)) {
	                    add(currKey, byteData);
	                }
	                else 
	                {
	                    appendLastHeader(currKey, byteData);
	                }
	            }
	            else {
	                add(currKey, zeroLengthByte);
	            }
	
	            lastKey = currKey;
	            index = dataStartIndex + dataSize;
	        }
    	}
    	else {
    		Log.e(TAG, "Null body was passed to parse.");
    	}
    }

	/**
	* Fast byte array to string conversion which only takes account for single byte chars.
	* @param bytes the key bytes
	* @return the key as a string
	*/
    private static final synchronized String convertKeyBytes(final ByteBufferArray bytes) 
    {
        	stringBuff.setLength(bytes.size());
        	for (int i=0; i < bytes.size(); ++i)
        		stringBuff.setCharAt(i, (char)(bytes.at(i) & 0xFF));
        	
            return stringBuff.toString();
    }
    
    /** A light weight holder to store header data in a local map data object. */
    private static class MapValue 
    {
    	private String lowerCaseKey;
    	private String key;
    	private ByteBufferArray val;
    	
    	public MapValue(String key, ByteBufferArray val)
    	{
    		this.key = key;
    		this.val = val;
    	}
    	
    	boolean matchesKey(final String key)
    	{
    		// check exact match first. Otherwise check 
    		// if incoming key is lowerCase, we want to save that lower cased
    		// version of this actual key.
    		if (!(key.equals(this.key)))
    		{
    			if (lowerCaseKey == null)
    				lowerCaseKey = this.key.toLowerCase();
    			
        		if (!(key.equals(lowerCaseKey)))
        			return key.equalsIgnoreCase(this.key);
    		}
    		
    		return true;
    	}
    	
    }
    
    public String toString()
    {
    	return new String(toByteData());
    }
}
