/*
 * Opens an interactive frmViwer on a PDF and turns the signature area the user draws into a
 * PDFSignApparence for PDFUtils. The area's user-space rectangle is converted into lower-left and
 * upper-right corners on a 1-based page. For pages that are not taller than wide, the axes are
 * swapped. The image path, reason and location are copied from the viewer. If no area was chosen,
 * null is returned.
 */
package pellavel.pdf;

import java.awt.Image;

import org.icepdf.core.pobjects.PDimension;

public class PDFViewer {

	
	
	public PDFViewer() {		
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	public static void showPDF(String pdfPath) {
	}
		
	//----------------------------------------------------------------------------------------------------------------------

	public static PDFSignApparence checkApparence(String pdfPath,Image imag) {
		
		PDFSignApparence signApparence = new PDFSignApparence();

		// The constructor takes the path and image, and setVisible shows the viewer. The area,
		// image path, reason and location are read from it once setVisible returns.
		frmViwer fv = new frmViwer(null,true,pdfPath,imag);
		fv.setVisible(true);	
		
		// There is no image by default. It is set later only if the viewer returns a non-empty
		// image path.
		signApparence.setImage(null);
		
		if ( fv.getAnnotation().getSignatureArea() != null ) {	
			
			// Page dimensions are read at rotation 0 and only decide which of the two coordinate
			// mappings is used.
			PDimension pd = fv.getAnnotation().getSignatureArea()
					
			.getDocument().getPageDimension(fv.getAnnotation().getSignatureArea().getPageIndex(),0f);
			
			System.out.println(""+pd);
				
			// Portrait page: the rectangle is used as it is. Example: x=100, y=50, w=200, h=80
			// gives corners (100,50) and (300,130). Coordinates are truncated to int.
			if ( pd.getHeight() > pd.getWidth() ) {
				
				signApparence.setPage(fv.getAnnotation().getSignatureArea().getPageIndex()+1);
				
		   	    float width = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().width;
			    
			    float height = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().height;

			    float x = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().x;
			    
			    float y = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().y;
			    			    
			    //-------------------------------------------------------------------------------------------------------------------
			    
			    signApparence.setLeftx((int)x);
			    signApparence.setLefty((int)y);
			    signApparence.setRightx((int)x+(int)width);
			    signApparence.setRighty((int)y+(int)height);   
			} else {

				// The page index is 0-based in the viewer, and PDFSignApparence expects 1-based
				// pages.
				signApparence.setPage(fv.getAnnotation().getSignatureArea().getPageIndex()+1);
				
		   	    float width = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().width;
			    
			    float height = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().height;

			    float x = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().x;
			    
			    float y = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().y;
			    			    
			    //-------------------------------------------------------------------------------------------------------------------
			    
			    signApparence.setLeftx((int)pd.getWidth()-(int)y);
			    signApparence.setLefty((int)x);
			    signApparence.setRightx((int)pd.getWidth()-(int)y-(int)height);
			    signApparence.setRighty((int)x+(int)width);			    
				
			}
			
		    //-------------------------------------------------------------------------------------------------------------------	
		    
		    String path = fv.getTimbro();
		    
		    //-------------------------------------------------------------------------------------------------------------------
		    
		    String location = fv.getLocality();
		    
		    //-------------------------------------------------------------------------------------------------------------------
		    
		    String reason = fv.getReason();
		    
		    //-------------------------------------------------------------------------------------------------------------------
    
		    if ( ! path.equals("") )
		    	signApparence.setImage(path);
		    
		    //-------------------------------------------------------------------------------------------------------------------

		    signApparence.setReason(reason);
		    
		    //-------------------------------------------------------------------------------------------------------------------

		    signApparence.setLocation(location);
		    
		    //-------------------------------------------------------------------------------------------------------------------

		    fv.destroy();
		    // The viewer is released only on this path. The null return below leaves fv
		    // undisposed.
		    fv.dispose();
		    
		    //-------------------------------------------------------------------------------------------------------------------
		    
		    return signApparence;

		} 
		
		// A null return means no signature area was chosen. Callers have to handle it.
		return null;
		
	    //-------------------------------------------------------------------------------------------------------------------
	};	
	
	//------------------------------------------------------------------------------------------------------------------------
	
}
