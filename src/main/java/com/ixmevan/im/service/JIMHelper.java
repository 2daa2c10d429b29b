/*
 * Callbacks a host app implements to give the IM layer a context, the modules for an account, a
 * device binding and background events.
 */
package com.ixmevan.im.service;

import android.content.Context;

import com.ixmevan.im.AppBackgroundListener;
import com.ixmevan.im.BindDevice;
import com.ixmevan.im.account.Account;
import com.ixmevan.im.module.Module;

import java.util.List;

public interface JIMHelper {
    Context getContext();

    List<Module> initModule(Account account);

    BindDevice bindDevice();

    void backgroundListener(AppBackgroundListener listener);
}
