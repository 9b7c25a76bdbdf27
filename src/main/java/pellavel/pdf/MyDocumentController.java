package pellavel.pdf;

import org.icepdf.ri.common.SwingController;

/** SwingController che non mostra il pannello laterale: quando andrebbe mostrato chiede alla finestra di toglierlo */
public class MyDocumentController extends SwingController {

	private final ParentPanelI parent;

	public MyDocumentController(ParentPanelI parent) {
		this.parent = parent;
	}

	@Override
	public void setUtilityPaneVisible(boolean visible) {
		super.setUtilityPaneVisible(false);
		if (visible) {
			parent.destroyUtilityPane();
		}
	}
}
