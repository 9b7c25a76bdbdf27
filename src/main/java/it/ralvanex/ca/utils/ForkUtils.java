/*
 * JNA binding for the native ShellExecuteA function, usable once it is loaded through JNA.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface ForkUtils extends Library{
  int ShellExecuteA(Pointer hwnd, String op, String filename, String params, String dir,  int show );
}
