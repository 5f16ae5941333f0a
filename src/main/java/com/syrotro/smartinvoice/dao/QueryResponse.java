/*
 * Holds one query result as an image or text, and GetResult picks between them by the
 * response-type string.
 */
package com.syrotro.smartinvoice.dao;

import android.graphics.Bitmap;

public class QueryResponse {
 private Bitmap Image;
 
 private String Text;
 private String ResponseType;

public Bitmap getImage() {
	return Image;
}
public void setImage(Bitmap image) {
	Image = image;
}
public String getText() {
	return Text;
}
public void setText(String text) {
	Text = text;
}
public String getResponseType() {
	return ResponseType;
}
public void setResponseType(String responseType) {
	ResponseType = responseType;
}
/**
 * "IMAGE" returns the bitmap, and any other type returns Text; ResponseType must be set first,
 * since a null one throws NullPointerException here.
 */
public Object GetResult(){
	Object result;
	if(ResponseType.equals("IMAGE")){
		result= Image;
	}else{
		if(ResponseType.equals("TEXT")){
			result= Text;
		}else{
			result= Text;
		}
	}
	return result;
	
}


}
