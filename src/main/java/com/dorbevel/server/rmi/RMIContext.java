package com.dorbevel.server.rmi;

/**
 * A naming context whose objects are reached over ORMI.
 */
public abstract class RMIContext
{
}
