/*
 * Appends a string to a file under external storage on its own thread. setFile, setFileDir and
 * setData fill the fields that run reads, so they must be called before start(). Missing
 * directories and the file are created first, and the stream is closed in finally.
 */
package com.zendatro.whealthService;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreLogThread extends Thread {
	private String fileName;
	private String fileDir ;
	private String data ;
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void run() {
		super.run();
		
		// The parts are joined by plain concatenation, so fileDir needs a leading separator, and a
		// separator must also lie between it and fileName.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+fileDir;
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(path+fileName);
		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file,true);
			fout.write(data.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
				e.printStackTrace();
		}finally{
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setFile(String fileName){
		this.fileName = fileName;
	}
	public void setFileDir(String fileDir){
		this.fileDir = fileDir;
	}
	
	public void setData(String data){
		this.data = data;
	}

}
