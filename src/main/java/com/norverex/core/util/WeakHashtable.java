package com.norverex.core.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * j2me compatible weak hastable...
 * 
 *
 */
public class WeakHashtable extends Hashtable {
    
    /**
     * Receives the key references whose keys have been collected.
     */
    private final ReferenceQueue mCollectedKeys = new ReferenceQueue();

    /*
     * (non-Javadoc)
     * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
     */
    public synchronized Object put(final Object key, final Object value) {

        // Make sure key is not null
        if (key == null) {
            // A null key is ignored and returns null; nothing is stored.
            return null;
        } 

        // Drop the entries whose keys have been collected
        Reference collected;
        while ((collected = mCollectedKeys.poll()) != null) {
            super.remove(collected);
        }

        // Add a weak reference
        final SimpleWeakReference referenceKey = new SimpleWeakReference(key, mCollectedKeys);
        // The value is held strongly, so it stays reachable while its key lives.
        // Returns the previous value.
        return super.put(referenceKey, value);
    }
    
    /*
     * (non-Javadoc)
     * @see java.util.Hashtable#remove(java.lang.Object)
     */
     public synchronized Object remove(final Object value) {
         // The argument is wrapped so lookup uses SimpleWeakReference.equals and hashCode, which
         // compare referents.
         Object o;

         // Temporarily make a weak reference for the remove
         o = super.remove((value  instanceof SimpleWeakReference) ? 
                 value:new SimpleWeakReference(value));

         // Return the value in the weak reference
         if (o != null && (o instanceof SimpleWeakReference)) {
             return ((SimpleWeakReference) o).get();
         } else {
             return o;
         }
     }
     
     /*
      * (non-Javadoc)
      * @see java.util.Hashtable#get(java.lang.Object)
      */
      public synchronized Object get(final Object value) {
          Object o;

          // Temporarily make a weak reference for the get
          o = super.get((value  instanceof SimpleWeakReference) ? 
                  value:new SimpleWeakReference(value));

          // Return the value in the weak reference
          if (o != null && (o instanceof SimpleWeakReference)) {
              return ((SimpleWeakReference) o).get();
          } else {
              return o;
          }
      }
      
      /*
       * (non-Javadoc)
       * @see java.util.Hashtable#toString()
       */
       public String toString() {
           final Enumeration keys = super.keys();
           Object nextElement;
           String keyText = null;
           Object value;
           final StringBuffer buffer = new StringBuffer("[");
           while (keys.hasMoreElements()) {
               nextElement = keys.nextElement();
               value = get(nextElement);
               if (nextElement instanceof SimpleWeakReference) {
                   // Keys and values are converted with String.valueOf;
                   // the output keeps a trailing comma before ']'.
                   keyText = String.valueOf(((SimpleWeakReference)nextElement).get());
               }
               buffer.append(keyText);
               buffer.append("=" + String.valueOf(value) + ",");
           }
           buffer.append("]");
           return buffer.toString();
       }

}
