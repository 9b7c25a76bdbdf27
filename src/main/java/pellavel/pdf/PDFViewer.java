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
		
		if ( fv.getAnnotation().a() != null ) {	
			
			PDimension pd = fv.getAnnotation().a()
					
			.getDocument().getPageDimension(fv.getAnnotation().a().getPageIndex(),0f);
			
			System.out.println(""+pd);
				
			if ( pd.getHeight() > pd.getWidth() ) {
				
				signApparence.setPage(fv.getAnnotation().a().getPageIndex()+1);
				
		   	    float wwww = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().width;
			    
			    float hhhh = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().height;

			    float alex = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().x;
			    
			    float aley = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().y;
			    			    
			    //-------------------------------------------------------------------------------------------------------------------
			    
			    signApparence.setLeftx((int)alex);
			    signApparence.setLefty((int)aley);
			    signApparence.setRightx((int)alex+(int)wwww);
			    signApparence.setRighty((int)aley+(int)hhhh);   
			} else {

				signApparence.setPage(fv.getAnnotation().a().getPageIndex()+1);
				
		   	    float wwww = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().width;
			    
			    float hhhh = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().height;

			    float alex = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().x;
			    
			    float aley = fv.getAnnotation().a().getAnnotation().getUserSpaceRectangle().y;
			    			    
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
