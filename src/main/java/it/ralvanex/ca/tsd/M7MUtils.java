package it.ralvanex.ca.tsd;

import it.ralvanex.ca.base64.InternalBase64EncoderStream;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.tsp.TimeStampResponse;

public class M7MUtils {



	/**
	 * Divide un file m7m in 2 file
	 * il file con la marca (tsr)
	 * e il contenuto originale del file (bin)
	 * @param infile  file m7m in input
	 * @param tsrout  file out con la marca (tsr)
	 * @param binout  contenuto originale del file
	 */
	public static void divide(String infile, String tsrout, String binout) {

		try {
			Multipart multiPart = new MimeMultipart(new FileDataSource(infile));

			for (int i = 0; i < multiPart.getCount(); i++) {

				BodyPart bp = multiPart.getBodyPart(i);

				// se e la marca scrivo in out tsr
				if (bp.getContentType().indexOf("application/timestamp-reply") != -1) {

					FileOutputStream out = new FileOutputStream(tsrout);
					InputStream ins = bp.getInputStream();
					byte ffin[] = new byte[64000];

					int enc = ins.read(ffin);
					while (enc != -1) {

						out.write(ffin, 0, enc);
						enc = ins.read(ffin);
					}

					ins.close();
					out.close();

				} else {
					// altrimenti scrivo nell'altro file out
					FileOutputStream out2 = new FileOutputStream(binout);
					InputStream ins2 = bp.getInputStream();
					byte ffin[] = new byte[64000];

					int enc = ins2.read(ffin);
					while (enc != -1) {

						out2.write(ffin, 0, enc);
						enc = ins2.read(ffin);
					}

					ins2.close();
					out2.close();

				}

			}

		} catch (Exception ex) {
			throw sneakyThrow(ex);
		} catch (Throwable Ex) {
			throw sneakyThrow(Ex);
		}
	}
	
	/**
	 * <p>
	 * Aggiunge una marca ad un file a qualsiasi formato
	 * </p>
	 * <p>
	 * Il file in uscita e un formato m7m (mime contenente il file e la sua marca TimeStampReply di Base64)
	 * </p>
	 * 
	 * @param infile
	 *            Full-Path Nome del file in ingresso alla procedura
	 * @param outfile
	 *            Full-Path Nome del file in uscita alla procedura
	 * @param ce
	 *            Oggetto contenente tutti i parametri di configurazione
	 * 
	 */

	public static void create(String infile, String outfile,
			ConfigParameter ce) {

		// Dichiarazioni di variabili utilizzate
		String errMsg = "";
		FileInputStream fsin = null;
		FileOutputStream out = null;
	
		File outFile=new File(outfile);
		
		File tmpFile = new File(outfile + ".parted");

		try {
			// Aprire i file
			fsin = new FileInputStream(infile);
			out = new FileOutputStream(outfile + ".parted");
			// Chiamata alla procedura di marca
			TimeStampResponse tsResp = null;

			tsResp = TSAUtil.getMark(fsin, ce);

			if (tsResp != null) {
				// Il file in input viene chiuso e viene riaperto
				fsin.close();
				fsin = null;
				fsin = new FileInputStream(infile);

				// Viene scritta la prima parte delimitata del MIME
				out
						.write("Mime-Version: 1.0\r\nContent-type: multipart/mixed; boundary=\"ArFD\"\r\n\r\n"
								.getBytes());
				out
						.write(("--ArFD\r\nContent-type: application/pkcs7-mime; smime-type=signed-data; name=\"" + infile + "\"\r\nContent-Transfer-Encoding: base64\r\n"
								+ "Content-Disposition: attachment; filename=\"" + infile
								+ "\"\r\nContent-Description: Signed envelope\r\n\r\n")
								.getBytes());

				// Viene scritto il file originale di Base64
				InternalBase64EncoderStream encoder = new InternalBase64EncoderStream(
						out);

				byte[] ffin = new byte[64000];
				int enc = fsin.read(ffin);

				while (enc != -1) {
					encoder.write(ffin, 0, enc);
					enc = fsin.read(ffin);
				}
				encoder.flush();

				out.write("\r\n".getBytes());

				// Viene scritta la marca in Base64
				out
						.write(("--ArFD\r\nContent-Type: application/timestamp-reply; name=\""
								+ infile
								+ ".tsr"
								+ "\"\r\nContent-Transfer-Encoding: base64\r\n"
								+ "Content-Disposition: attachment; filename=\""
								+ infile
								+ ".tsr" + "\"\r\nContent-Description: time-stamp response\r\n\r\n")
								.getBytes());
				encoder.write(tsResp.getEncoded());
				encoder.flush();
				// Scrittura della parte finale
				out.write("\r\n\r\n--ArFD--\r\n".getBytes());
				encoder.close();

				// Chiudere tutte le connessioni
				out.close();

				if (outFile.exists()) {
					outFile.delete();
				}

				// Rinomino il file in originale
				boolean renamed = tmpFile.renameTo(outFile);

				if (!renamed) {
					errMsg += "Ippossibile copiare il file temporaneo";
				}

			} else {
				errMsg += "impossibile scaricare la marca";
			}

		} catch (Throwable Ex) {
			// Traccia dell'errore
			errMsg = Ex.getMessage() != null ? Ex.getMessage() : Ex.toString();
			PellaVelLogger.get().error(Ex.getMessage(), Ex);
		}
		// Gestione corretta delle eccezioni per la chiusura delle connessioni
		finally {

			if (fsin != null) {

				try {
					fsin.close();
				} catch (IOException e) {

					Logger.getLogger(M7MUtils.class.getName()).log(
							Level.SEVERE, null, e);
				}

			}

			if (out != null) {

				try {
					out.close();
				} catch (IOException e) {

					Logger.getLogger(M7MUtils.class.getName()).log(
							Level.SEVERE, null, e);
				}

			}

			// Generazione dell'errore
			if (!errMsg.equals("")) {
				throw sneakyThrow(new IOException(errMsg));
			}

			if (tmpFile.exists()) {
				tmpFile.delete();
			}

		}
	}

	public static TSRVerify M7MVerify(String infile, ConfigParameter cp,
			EpcStore cv, Date data) throws IOException {

		File tsrFile = File.createTempFile("Marcatura", ".tsr");
		File binFile = File.createTempFile("Marcatura", ".bin");
	
		divide(infile, tsrFile.getAbsolutePath(), binFile.getAbsolutePath());
		TSRVerify res=TSAUtil.TSR_verify(tsrFile.getAbsolutePath(), binFile.getAbsolutePath(), cp, cv,data);
		tsrFile.delete(); binFile.delete();
		
		
		
		return res;
		

	}

	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
