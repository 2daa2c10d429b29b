/*
 * Process-wide holder of accounts stored as JSON strings in an AccessorShared store, keyed by
 * username. loadAccount must run first because it creates the store that the writing methods use.
 * It parses each stored entry, keeps only those whose token matches the one AppIxmevan holds for
 * that name, and copies the newest one into the single loginAccount object. logoutAccount,
 * setRsaPassword and putAccount then write JSON back under the username.
 */
package com.ixmevan.im.account;

import android.content.Context;

import com.ixmevan.im.AppIxmevan;
import com.ixmevan.im.util.AccessorShared;
import com.ixmevan.im.util.Date;

import java.util.Map;

import org.json.JSONObject;

public class AccountManager {

	/**
	 * Monitor for the double-checked creation in getInstance.
	 */
	private static final byte[]      LOCKER          = new byte[0];
	private static AccountManager instance        = null;
	private static final String      ALL_ACCOUNT     = "com.ixmevan.im.accounts";
	
	private AccessorShared accountStore;
	/**
	 * Holds only the entries that passed the token check in loadAccount.
	 */
	private final JSONObject       accounts   = new JSONObject();
	private final Account    loginAccount = new Account();

	public static AccountManager getInstance(){
		
		if (instance == null){
			
			synchronized (LOCKER) {
				
				if (instance == null){
					instance = new AccountManager();
				}
			}
		}
		
		return instance;
	}
	
	private AccountManager(){
	}
	
	/**
	 * Loads only on the first call; later calls ignore their context. An entry is used only if its
	 * token equals the one AppIxmevan holds for that name. When dates tie, the later entry in
	 * iteration order wins.
	 */
	public void loadAccount(Context context){
		if (this.accountStore == null){
			this.accountStore = new AccessorShared(context, ALL_ACCOUNT);
			
			Map<String, ?> all = this.accountStore.getAll();
			long     date = 0;
			
			for (Map.Entry<String, ?> entry:all.entrySet()){
				
				Object obj = entry.getValue();
				
				if (obj instanceof String){
					
					try {
						Account account = new Account((String)obj);
						
						String name = account.getAccount();
						
						if (name != null){
							
							String token = AppIxmevan.getInstance().getToken(name);
							if (token != null && token.equals(account.getToken())){
								
								long accountDate = account.getDate();
								// keep the most recently used account as the login account
								if (accountDate >= date){
									date = accountDate;
									loginAccount.resetAccount(account);
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
						
						try {
							this.accounts.put(entry.getKey(), account);
						} catch (Exception e1) {
							
						}
						
					} catch (Exception e) {
						
					}
				}
			}
		}
	}
	
	public Account loginAccount(){
		return this.loginAccount;
	}
	
	/**
	 * Strips the login account down to its name and date and saves that. With no token left, the
	 * next loadAccount skips this entry.
	 */
	public void logoutAccount(){
		String name = this.loginAccount.getAccount();
		
		
		if (name != null){
			this.loginAccount.clearLogout();
			this.accountStore.putValue(name, this.loginAccount.toString());
		}
	}
	
	/**
	 * Stores the password, marks the account as secret, and saves it under the username.
	 */
	public void setRsaPassword(String password){
		String name = this.loginAccount.getAccount();
		
		
		if (name != null){
			this.loginAccount.setPassword(password);
			this.loginAccount.setSecret(true);
			this.accountStore.putValue(name, this.loginAccount.toString());
		}
	}
	
	/**
	 * Saves only accounts that pass isLoginValid and have a token. Each saved account is stamped
	 * with the current time, so the next loadAccount prefers it. loginAccount itself is not
	 * changed.
	 */
	public void putAccount(Account account){
		if (account != null && account.isLoginValid() && account.getToken() != null){
			String name = account.getAccount();

			account.setDate(Date.getTime());
			this.accountStore.putValue(name, account.toString());
		}
	}
	
}
