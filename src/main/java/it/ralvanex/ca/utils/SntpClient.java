package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP client (RFC 4330): asks a time server for the current time.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // seconds from 1900-01-01 to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * @return true when the server answered with a valid time
     */
    public boolean requestTime(String host, int timeout) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long seconds = 0;
            for (int i = 0; i < 4; i++) {
                seconds = (seconds << 8) | (buffer[TRANSMIT_TIME_OFFSET + i] & 0xff);
            }
            if ((buffer[0] & 0x7) != NTP_MODE_SERVER || seconds == 0) {
                PellaVelLogger.get().error("Risposta NTP non valida da " + host);
                return false;
            }
            PellaVelLogger.get().info("Ora da " + host + ": " + new java.util.Date((seconds - OFFSET_1900_TO_1970) * 1000));
            return true;
        } catch (Exception e) {
            PellaVelLogger.get().error("Richiesta NTP a " + host + " fallita", e);
            return false;
        }
    }
}
