package pellavel.pdf;

import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.PageViewComponent;

/**
 * Callback delle annotazioni di icepdf che tiene l'area di firma disegnata dall'utente:
 * getSignatureArea() la restituisce, setSignatureArea(null) la dimentica. Il resto lo fa MyAnnotationCallback.
 */
public class AnnotationCB extends MyAnnotationCallback {

	private AnnotationComponent annotation;

	public AnnotationCB(DocumentViewController documentViewController) {
		super(documentViewController);
	}

	@Override
	public void newAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
		super.newAnnotation(pageComponent, annotationComponent);
		annotation = annotationComponent;
	}

	public AnnotationComponent getSignatureArea() {
		return annotation;
	}

	public void setSignatureArea(AnnotationComponent annotation) {
		this.annotation = annotation;
	}
}
