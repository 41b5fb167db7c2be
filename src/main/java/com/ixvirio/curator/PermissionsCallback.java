/*
 * Callback base with a single completed method that receives a success flag.
 */
package com.ixvirio.curator;

public abstract class PermissionsCallback 
{    
    public abstract void completed( boolean succeeded );
}
