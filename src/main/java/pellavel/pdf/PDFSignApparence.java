package pellavel.pdf;

/**
 * Aspetto della firma PDF: rettangolo (coordinate PDF), pagina, timbro, testo, motivo e luogo
 *
 */
public class PDFSignApparence {

	private int leftx;
	private int lefty;
	private int rightx;
	private int righty;
	private int page;
	private String image;
	private String testo;
	private String reason;
	private String location;

	public int getLeftx() {
		return leftx;
	}

	public void setLeftx(int leftx) {
		this.leftx = leftx;
	}

	public int getLefty() {
		return lefty;
	}

	public void setLefty(int lefty) {
		this.lefty = lefty;
	}

	public int getRightx() {
		return rightx;
	}

	public void setRightx(int rightx) {
		this.rightx = rightx;
	}

	public int getRighty() {
		return righty;
	}

	public void setRighty(int righty) {
		this.righty = righty;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/** percorso del file immagine del timbro */
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/** testo della firma al posto di quello generato */
	public String getTesto() {
		return testo;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
