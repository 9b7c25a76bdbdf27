/*
 * Thread body that tears down a file lock and then stops a Stoppable. It releases the lock, closes
 * the file, deletes the lock file and finally calls stop.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.logging.Level;

/**
 * internal helper class for cleaning up a file lock and stopping the
 * associated {@link Stoppable}
 */
final class LockCleanupStoppingThread extends Thread
{

	private FileLock lock;
	private RandomAccessFile randomAccessFile;
	private File file;
	private Stoppable stoppable;
	private String fileName;

	LockCleanupStoppingThread(FileLock lock, RandomAccessFile randomAccessFile, File file, Stoppable stoppable, String fileName)
	{
		super();
		this.lock = lock;
		this.randomAccessFile = randomAccessFile;
		this.file = file;
		this.stoppable = stoppable;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		try
		{
			// The lock must be released before closing the file, because closing it also closes
			// the lock's channel, and release would then throw.
			this.lock.release();
			this.randomAccessFile.close();
			this.file.delete();
			// Stop is reached only if the earlier steps succeed; any exception above skips it.
			this.stoppable.stop();
		}
		catch (Exception e)
		{
			PellaVelLogger.get().error("Unable to remove lock file: " + this.fileName, e);
		}
	}

}
