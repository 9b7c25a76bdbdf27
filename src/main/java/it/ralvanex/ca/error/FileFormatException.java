package it.ralvanex.ca.error;

/**
 * Errore nel formato del file.
 * 
 */
public class FileFormatException extends Exception
{

    /**
     * Checked exception, so callers must catch or declare it. The text becomes the message.
     */
    public FileFormatException(String text) 
    {
        super(text);
    }
    
}
