/*
 * Thread body that tears down a file lock. It releases the lock, then closes the RandomAccessFile
 * and deletes the lock file. An exception at any step skips the steps after it and is logged with
 * the file name.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.logging.Level;

/**
 * internal helper class for cleaning up a file lock
 */
final class LockCleanupThread extends Thread
{

	private FileLock lock;
	private RandomAccessFile randomAccessFile;
	private File file;
	private String fileName;

	LockCleanupThread(FileLock lock, RandomAccessFile randomAccessFile, File file, String fileName)
	{
		super();
		this.lock = lock;
		this.randomAccessFile = randomAccessFile;
		this.file = file;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		try
		{
			// Release comes first because closing the file also closes the channel that holds the
			// lock.
			this.lock.release();
			this.randomAccessFile.close();
			// The boolean result of delete is ignored, so a file that cannot be deleted is not
			// logged.
			this.file.delete();
		}
		catch (Exception e)
		{
			PellaVelLogger.get().error("Unable to remove lock file: " + fileName, e);
		}
	}

}
