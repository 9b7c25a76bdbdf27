package pellavel.pdf;

/** Finestra che ospita il visualizzatore: toglie il pannello laterale (utility pane) di icepdf */
public interface ParentPanelI {

	void destroyUtilityPane();
}
