package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Impedisce che l'applicazione sia avviata due volte: blocca un file e lo
 * rilascia (cancellandolo) all'uscita
 */
public final class LockApplication
{

	private LockApplication()
	{
	}

	/**
	 * @param lockFile file da bloccare
	 * @return true se il blocco è stato ottenuto, false se un'altra istanza lo tiene
	 */
	public static boolean lockInstance(final String lockFile)
	{
		try
		{
			final File file = new File(lockFile);
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();
			if (fileLock != null)
			{
				Runtime.getRuntime().addShutdownHook(new LockCleanupThread(fileLock, randomAccessFile, file, lockFile));
				return true;
			}
			randomAccessFile.close();
		}
		catch (Exception e)
		{
			PellaVelLogger.get().error("Unable to create and/or lock file: " + lockFile, e);
		}
		return false;
	}

}
