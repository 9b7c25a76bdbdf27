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

		frmViwer fv = new frmViwer(null,true,pdfPath,imag);
		fv.setVisible(true);	
		
		signApparence.setImage(null);
		
		if ( fv.getAnnotation().getSignatureArea() != null ) {	
			
			PDimension pd = fv.getAnnotation().getSignatureArea()
					
			.getDocument().getPageDimension(fv.getAnnotation().getSignatureArea().getPageIndex(),0f);
			
			System.out.println(""+pd);
				
			if ( pd.getHeight() > pd.getWidth() ) {
				
				signApparence.setPage(fv.getAnnotation().getSignatureArea().getPageIndex()+1);
				
		   	    float wwww = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().width;
			    
			    float hhhh = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().height;

			    float alex = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().x;
			    
			    float aley = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().y;
			    			    
			    //-------------------------------------------------------------------------------------------------------------------
			    
			    signApparence.setLeftx((int)alex);
			    signApparence.setLefty((int)aley);
			    signApparence.setRightx((int)alex+(int)wwww);
			    signApparence.setRighty((int)aley+(int)hhhh);   
			} else {

				signApparence.setPage(fv.getAnnotation().getSignatureArea().getPageIndex()+1);
				
		   	    float wwww = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().width;
			    
			    float hhhh = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().height;

			    float alex = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().x;
			    
			    float aley = fv.getAnnotation().getSignatureArea().getAnnotation().getUserSpaceRectangle().y;
			    			    
			    //-------------------------------------------------------------------------------------------------------------------
			    
			    signApparence.setLeftx((int)pd.getWidth()-(int)aley);
			    signApparence.setLefty((int)alex);
			    signApparence.setRightx((int)pd.getWidth()-(int)aley-(int)hhhh);
			    signApparence.setRighty((int)alex+(int)wwww);			    
				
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
		    fv.dispose();
		    
		    //-------------------------------------------------------------------------------------------------------------------
		    
		    return signApparence;

		} 
		
		return null;
		
	    //-------------------------------------------------------------------------------------------------------------------
	};	
	
	//------------------------------------------------------------------------------------------------------------------------
	
}
