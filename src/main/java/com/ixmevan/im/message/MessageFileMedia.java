/*
 * Message media that carries local files keyed by name. writeFiles copies each existing file into
 * a directory made from the prefix and the message type. It then records each new path and its
 * attributes under file_res in resData, which the inherited res and toJson serialise.
 */
package com.ixmevan.im.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.Messenger;
import com.ixmevan.ins.finder.JFinder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MessageFileMedia extends MessageMedia {
	
	public final Map<String, MessageFile> fileRes;
	
	public MessageFileMedia(){
		this.fileRes = new HashMap<String, MessageFile>();
	}
	
	/**
	 * An empty key or a null file is ignored, and a repeated key replaces the earlier file.
	 */
	public void addFile(String fileKey, MessageFile file){
		if (!TextUtils.isEmpty(fileKey) && file != null){
			
			this.fileRes.put(fileKey, file);
		}
	}
	
	/**
	 * Returns null when the prefix is empty or the directory cannot be created, and in that case
	 * writeFiles does nothing.
	 */
	private String createPath(String prefix){
		if (!TextUtils.isEmpty(prefix)){
			File path = JFinder.createPath(Messenger.getInstance().getAppPackageName(), prefix, this.msgType());
			
			if (path != null){
				
				return path.getAbsolutePath();
			} else {
				
				return null;
			}
		} else {
			
			return null;
		}
	}
	
	public void writeFiles(String prefix){
		String path = createPath(prefix);
		
		if (path == null) return;
		
		JSONObject files = new JSONObject();
		String     key   = null;
		MessageFile      file;
		String     path2;
		File       sourceFile;

		JSONObject fileEntry;
		String     time;
		
		int        counts   = 0;
		
		for (Map.Entry<String, MessageFile> entry:this.fileRes.entrySet()){
			
			key   = entry.getKey();
			file  = entry.getValue();
			path2 = file.filePath;
			
			if (!TextUtils.isEmpty(path2)){
				sourceFile = new File(path2);
				
				// Paths that are empty, missing or not regular files are skipped, and they do not
				// advance the counter.
				if (sourceFile.isFile()){

					time  = newTime();
					counts ++;
					
					// The target name joins the key, the time and a running count; for example key
					// avatar, time 1000 and count 2 give avatar_1000_2. The count keeps names
					// distinct when several copies share the same millisecond.
					path2 = path + "/" + key + "_" + time + "_" + counts;
					
					// copy the file into the message directory and record its new location
					if (JFinder.copy(file.filePath, path2)){
						
						fileEntry = new JSONObject();
						fileEntry.put("file", path2);
						
						if (file.attribute != null){
							fileEntry.put("attribute", file.attribute);
						}
						
						files.put(key, fileEntry);
					}
				}
			}
		}
		
		// file_res is set only when at least one copy succeeded; otherwise resData is left
		// untouched.
		if (files.size() > 0){
			
			this.resData.put("file_res", files);
		}
	}
}
