/*
 * Singleton JIMHelper that gives the IM core the Android Context, a device description and the
 * list of modules to load. updateContext stores the context and registers this instance with
 * AppIxmevan. initModule first adds the base modules named in UniModularManager's comma-separated
 * list, then every registered extension module.
 */
package com.ixmevan.im.uniapp;

import android.content.Context;

import com.ixmevan.im.AppBackgroundListener;
import com.ixmevan.im.AppIxmevan;
import com.ixmevan.im.BindDevice;
import com.ixmevan.im.account.Account;
import com.ixmevan.im.module.ModulePing;
import com.ixmevan.im.module.ModuleRsa;
import com.ixmevan.im.service.JIMHelper;
import com.ixmevan.im.util.DeviceFactory;

import java.util.ArrayList;
import java.util.List;

public class UniHelper  implements JIMHelper {
    private static UniHelper instance;
    private static final byte[] LOCKER = new byte[0];
    private  Context uniContext;

    /**
     * Created lazily on the first call, with a second null check inside the LOCKER block so only
     * one instance is built.
     */
    public static UniHelper getInstance() {
        if (instance == null) {
            synchronized (LOCKER) {
                if (instance == null) {
                    instance = new UniHelper();
                }
            }
        }
        return instance;
    }

    private UniHelper(){

    }

    /**
     * A null context clears the stored one without touching the helper already set on AppIxmevan.
     */
    public void updateContext(Context context) {
        uniContext = context;
        if(context!=null){
            AppIxmevan.getInstance().setAppHelper(this);
        }
    }

    @Override
    public BindDevice bindDevice() {
        BindDevice device = new BindDevice();
        // getContext is null until updateContext has run with a real context.
        device.setAppVersion(DeviceFactory.getVersion(getContext()));
        device.setDeviceName(DeviceFactory.getBrandModel());
        device.setOs("Android V:"+ DeviceFactory.getOS());

        return device;
    }


    @Override
    public Context getContext() {
        return uniContext;
    }

    @Override
    public List<com.ixmevan.im.module.Module> initModule(Account account) {
        List<com.ixmevan.im.module.Module> list = new ArrayList<>();
        //module
        String modules = UniModularManager.getInstance().getBaseModule();
        if(modules!=null){
            // Names must match exactly, so "rsa,ping" adds both in that order, " ping" with a
            // space is ignored, and "rsa,rsa" adds the RSA module twice.
            String mds[] = modules.split(",");
            for(String m : mds){
                switch (m){
                    case "rsa":
                        list.add(ModuleRsa.getInstance());
                        break;
                    case "ping":
                        list.add(ModulePing.getInstance());
                        break;
                }
            }
        }
        //注册的扩展模块
        for(UniModular mo : UniModularManager.getInstance().getModules().values()){
            // Extension modules come after the base modules, and any already in the list by equals
            // is skipped.
            if(!list.contains(mo))
                list.add(mo);
        }

        return list;
    }

    @Override
    public void backgroundListener(AppBackgroundListener listener) {

    }
}
