/*
 * JNA interface whose methods bind the PC/SC functions of the library getinstance loads. Each
 * returns the native status code, which SCardUtils treats as success only when zero. The
 * A-suffixed methods are called on Windows and the unsuffixed ones elsewhere. Byte arrays receive
 * NUL-separated name lists, and by-reference arguments carry sizes and handles back. Contexts and
 * card handles are passed as NativeLong or as long, depending on the method.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;

public interface SCardImpl extends Library{
    NativeLong SCardEstablishContext(final int dwScope,final String pvReserved1,final String pvReserved2,final ByReference phContext);
    NativeLong SCardReleaseContext(final long phContext);
    NativeLong SCardListReadersA(final NativeLong phContext,final WString szCards,final byte[] mszReaders,final ByReference pcchReaders);
    NativeLong SCardListReaders(final NativeLong phContext,final WString szCards,final byte[] mszReaders,final NativeLongByReference pcchReaders);
    NativeLong SCardListReaderGroups(final long phContext,final byte[] mszGroup,final ByReference pcchGroup);
    NativeLong SCardListReaderGroupsA(final NativeLong phContext,final byte[] mszGroup,final ByReference pcchGroup);
    NativeLong SCardConnectA(final NativeLong phContext,final String readerName,final NativeLong dwMode,final NativeLong dwPrototcol,final NativeLongByReference phCard,final NativeLongByReference pdwActiveProtcol);
    NativeLong SCardConnect(final NativeLong phContext,final String readerName,final NativeLong dwMode,final NativeLong dwPrototcol,final NativeLongByReference phCard,final NativeLongByReference pdwActiveProtcol);
    NativeLong SCardDisconnect(final NativeLong phContext,final int dwMode);
}
