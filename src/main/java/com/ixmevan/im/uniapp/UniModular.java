package com.ixmevan.im.uniapp;

import com.ixmevan.im.module.Module;
import com.ixmevan.im.packet.IQ;

/**
 * An extension module. Those put in UniModularManager's map are added to the connection at every
 * login, after the base modules.
 */
public abstract class UniModular implements Module<IQ> {
}
