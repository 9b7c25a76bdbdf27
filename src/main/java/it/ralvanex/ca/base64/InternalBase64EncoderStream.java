package it.ralvanex.ca.base64;

import java.io.OutputStream;

import com.sun.mail.util.BASE64EncoderStream;

/*
 * Codifica Base64 (righe MIME) di quanto vi si scrive, per le parti del file m7m
 */
public class InternalBase64EncoderStream extends BASE64EncoderStream {

	public InternalBase64EncoderStream(OutputStream out) {
		super(out);
	}
}
