/*
 * Account settings kept as keys in a single JSON object. Each getter reads one key and returns
 * null, 0 or false when the key is missing or has the wrong type. Each setter writes one key and
 * ignores any failure. resetAccount copies another account's keys in, and clearLogout keeps only
 * the username and date. The comparison and validity checks read through the same getters, and
 * toString gives the JSON text that the String constructor can parse back.
 */
package com.ixmevan.im.account;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Account {
	
	public static final String ACCOUNT_KEY_HOST      = "host";
	public static final String ACCOUNT_KEY_PORT      = "port";
	public static final String ACCOUNT_KEY_DOMAIN    = "domain";
	public static final String ACCOUNT_KEY_RESOURCE  = "resource";
	public static final String ACCOUNT_KEY_USERNAME  = "username";
	public static final String ACCOUNT_KEY_SYS_ID    = "sysid";
	public static final String ACCOUNT_KEY_PASSWORD  = "password";
	
	public static final String ACCOUNT_KEY_DATE   = "date";
	
	public static final String ACCOUNT_KEY_TOKEN   = "token";
	private        String token;
	public static final String ACCOUNT_KEY_SECRET = "secret";
	
	/**
	 * All account state lives in this object, and the getters and setters below read and write it
	 * directly.
	 */
	protected final JSONObject json;
	
	public Account(){
		this.json = new JSONObject();
	}
	
	/**
	 * Throws if the text is not a valid JSON object, so a caller never gets a half-filled account
	 * from bad input.
	 */
	public Account(String account) throws Exception{
		this.json = new JSONObject(account);
	}
	
	/**
	 * Removes every existing key first, then copies each key of the given account, so passing null
	 * leaves an empty account. A key whose copy throws is skipped without notice.
	 */
	public void resetAccount(Account account){
		Iterator<String> iter = this.json.keys();
		
		while (iter.hasNext()) {
			
			iter.next();
			iter.remove();
		}
		
		if (account != null){
			
			iter = account.json.keys();
			
			while (iter.hasNext()) {
				
				try {
					String key = iter.next();
					
					this.json.put(key, account.json.get(key));
				} catch (Exception e) {
					
				}
			}
		} 
	}
	
	public String getJID(){
		String account = getAccount();
		String domain  = getDomain();
		String resource = getResource();
		
		if (account == null || domain == null || resource == null){
			
			return null;
		} else {
			
			return account + "@" + domain + "/" + resource;
		}
	}
	
	public void setToken(String value){
		try {
			this.json.put(ACCOUNT_KEY_TOKEN, value);
		} catch (Exception e) {
		}
	}
	
	public String getToken(){
		try {
			
			return this.json.getString(ACCOUNT_KEY_TOKEN);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getHost(){
		try {
			
			return this.json.getString(ACCOUNT_KEY_HOST);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setHost(String host){
		try {
			this.json.put(ACCOUNT_KEY_HOST, host);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A missing port reads as 0, and isLoginValid treats that as invalid.
	 */
	public int getPort(){
		try {
			
			return this.json.getInt(ACCOUNT_KEY_PORT);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public void setPort(int port){
		try {
			this.json.put(ACCOUNT_KEY_PORT, port);
		} catch (Exception e) {
		}
	}
	
	public void setDomain(String value){
		try {
			this.json.put(ACCOUNT_KEY_DOMAIN, value);
		} catch (Exception e) {
		}
	}
	
	public String getDomain(){
		try {
			return this.json.getString(ACCOUNT_KEY_DOMAIN);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setResource(String value){
		try {
			this.json.put(ACCOUNT_KEY_RESOURCE, value);
		} catch (Exception e) {
		}
	}
	
	public String getResource(){
		try {
			return this.json.getString(ACCOUNT_KEY_RESOURCE);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getAccount(){
		try {
			
			return this.json.getString(ACCOUNT_KEY_USERNAME);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setAccount(String account){
		try {
			this.json.put(ACCOUNT_KEY_USERNAME, account);
		} catch (Exception e) {
		}
	}
	
	public String getSysid(){
		try {
			return this.json.getString(ACCOUNT_KEY_SYS_ID);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setSysid(String sysid){
		try {
			this.json.put(ACCOUNT_KEY_SYS_ID, sysid);
		} catch (Exception e) {
		}
	}
	
	public String getPassword(){
		try {
			return this.json.getString(ACCOUNT_KEY_PASSWORD);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setPassword(String password){
		try {
			this.json.put(ACCOUNT_KEY_PASSWORD, password);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A missing flag reads as false.
	 */
	public boolean isSecret(){
		try {
			return this.json.getBoolean(ACCOUNT_KEY_SECRET);
		} catch (Exception e) {
			return false;
		}
	}
	
	public void setSecret(boolean value){
		try {
			this.json.put(ACCOUNT_KEY_SECRET, value);
		} catch (Exception e) {
		}
	}
	
	public void setDate(long date){
		try {
			this.json.put(ACCOUNT_KEY_DATE, date);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A missing date reads as 0, the lowest value AccountManager.loadAccount compares against.
	 */
	public long getDate(){
		try {
			return this.json.getLong(ACCOUNT_KEY_DATE);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Reads the username and date before anything is removed. It collects all keys into a list
	 * first and only then removes them, so the object is not changed while its key iterator is in
	 * use. Only those two values are written back, which drops the token, password, host and every
	 * other key.
	 */
	public void clearLogout(){
		
		String account = this.getAccount();
		long   date    = this.getDate();
		
		Iterator<String>       iter  = this.json.keys();
		ArrayList<String> keys  = new ArrayList<String>();
		
		while (iter.hasNext()) {
			keys.add(iter.next());
		}
		
		for (String key:keys){
			try {
				this.json.remove(key);
			} catch (Exception e) {
				
			}
		}
		

		this.setAccount(account);
		this.setDate(date);
	}

	/**
	 * True only when the stored host is non-empty and equals host, and the stored port equals
	 * port.
	 */
	public boolean equalsServer(String host, int port){
		String storedHost = this.getHost();

		return !isEmpty(storedHost) && storedHost.equals(host) && getPort() == port;
	}
	
	/**
	 * Each stored part must be non-empty and equal to its argument, so a null or empty argument
	 * never matches.
	 */
	public boolean equalsAccount(String name, String domain, String resource){
		String storedName     = this.getAccount();
		String storedDomain   = this.getDomain();
		String storedResource = this.getResource();
		
		return !isEmpty(storedName) && storedName.equals(name) && 
				!isEmpty(storedDomain) && storedDomain.equals(domain) && 
				!isEmpty(storedResource) && storedResource.equals(resource);
	}

	/**
	 * Requires a host, a positive port, a username and a password; the domain, resource and token
	 * are not checked here.
	 */
	public boolean isLoginValid(){

		return !isEmpty(getHost()) && getPort() > 0 && !isEmpty(getAccount()) && !isEmpty(getPassword());
	}
	
	private static boolean isEmpty(String string){
		return string == null || string.length() == 0;
	}
	
	@Override
	public String toString() {
		
		// This JSON text is what AccountManager writes to the store under the username.
		return this.json.toString();
	}
}
