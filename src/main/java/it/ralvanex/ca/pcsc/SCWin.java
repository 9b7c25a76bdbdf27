/*
 * Adds SCardGetAttrib to the winscard binding getinstance loads on Windows.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByReference;

public interface SCWin extends SCardImpl{
    NativeLong SCardGetAttrib(NativeLong phCard, int dwAttrId, byte[] pbAttr, ByReference pcbBufferReturn);
}
