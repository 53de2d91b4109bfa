/*
 * Persists EmailRequest objects as Java-serialized files in one directory, one file per request,
 * named after its request id. put writes or overwrites a request's file and remove deletes the
 * file of the same name. getAll reads back every .ser file in the directory, optionally deleting
 * each one after it is read, and clear deletes them all. All methods build their paths from the
 * storage path given at construction.
 */
package com.beltebex.liveconnect.core.lcmail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SerializedFileStorage extends BaseMailClass {
	
	/**
	 * The request id is appended to this prefix with no separator, so the prefix must end with one
	 * to name a directory: "/var/q/" with id "abc" gives "/var/q/abc.ser", which getAll then finds
	 * when it lists "/var/q/".
	 */
	private String sStoragePath;
	
	public SerializedFileStorage(String storagePath) {
		this.sStoragePath = storagePath;
	}
	
	public void put(EmailRequest emRequest) {
		String sFileName = sStoragePath + emRequest.getRequestId() + ".ser";
		postLog("[put] Storing " + sFileName, 7);
		File fSerFile = new File(sFileName);
		// Creates the directory on first use so the stream can open. Because append is false,
		// storing the same id twice keeps only the latest request.
		fSerFile.getParentFile().mkdirs();
		try (FileOutputStream fileOut = new FileOutputStream(fSerFile, false);
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);) {
			objectOut.writeObject(emRequest);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public boolean remove(EmailRequest emRequest) {
		boolean retval = false;
		String sFileName = sStoragePath + emRequest.getRequestId() + ".ser";
		postLog("[remove] Removing " + sFileName, 7);
		File fSerFile = new File(sFileName);
		if (fSerFile.exists()) {
			// Returns true only when the file existed and was deleted; a missing file yields
			// false.
			retval = fSerFile.delete();
		}
		return retval;
	}
	
	public ArrayList<EmailRequest> getAll(boolean delete) {
		ArrayList<EmailRequest> alRequest = new ArrayList<EmailRequest>();
		// If the directory does not exist, the method returns an empty list.
		File fSerializedDir = new File(sStoragePath);
		File[] faSerializedFiles = null;
		EmailRequest emRequest = null;
		if (fSerializedDir.exists() && fSerializedDir.isDirectory()) {
			faSerializedFiles = fSerializedDir.listFiles(new FilenameFilter() {			 
	            @Override
	            public boolean accept(File directory, String name) {
	                return name.endsWith(".ser");
	            }
	        });
		
			if (faSerializedFiles != null && faSerializedFiles.length > 0) {
				postLog("[getAll] Have some files to deserialize", 1);
				for (File fSerializedRequest : faSerializedFiles) {
					postLog("[getAll] Deserializing " + fSerializedRequest, 1);
					try (FileInputStream fileIn = new FileInputStream(fSerializedRequest);
							ObjectInputStream objectIn = new ObjectInputStream(fileIn);) {
						emRequest = (EmailRequest) objectIn.readObject();
						objectIn.close();
						postLog("[getAll] Deserialized: " + emRequest.toString(), 1);
						alRequest.add(emRequest);
						
						// A file is deleted only after it has been deserialized. A file that fails
						// to read is logged and kept, and the loop moves on to the next file.
						if (delete) {
							postLog("[getAll] Deleting : " + fSerializedRequest, 1);
							boolean didDelete = fSerializedRequest.delete();
							postLog("[getAll] didDelete : " + didDelete, 1);
						}
					} catch (Exception exception) {
						EmailUtil.logException(exception);
					}
				}
			} else {
				postLog("[getAll] Nothing to do..", 1);
			}
		}
		return alRequest;
	}
	
	public void clear() {
		File fSerializedDir = new File(sStoragePath);
		File[] faSerializedFiles = null;
		if (fSerializedDir.exists() && fSerializedDir.isDirectory()) {
			faSerializedFiles = fSerializedDir.listFiles(new FilenameFilter() {			 
	            @Override
	            public boolean accept(File directory, String name) {
	                return name.endsWith(".ser");
	            }
	        });
		
			if (faSerializedFiles != null && faSerializedFiles.length > 0) {
				postLog("[clear] Have some files to delete", 1);
				for (File fSerializedRequest : faSerializedFiles) {
					postLog("[clear] Removing " + fSerializedRequest, 1);
					try {
						fSerializedRequest.delete();
					} catch (Exception exception) {
						EmailUtil.logException(exception);
					}
				}
			} else {
				postLog("[clear] Nothing to do..", 1);
			}
		}
	}
}
