/*
 * Declares a holder whose wrapped Object value can be read and replaced.
 */
package com.nortevik.client.jdbc42.internal.apache.commons.lang.mutable;

public interface Mutable
{
  
    public abstract Object getValue();

    
    public abstract void setValue(Object value);
}
