/*
 * Shows a photographed invoice, lays the field boxes of one fixed invoice template over it as
 * draggable views, and reads each box's region with Tesseract OCR before handing the results to
 * InvoiceTypeinCameraActivity. onCreate loads the image from the "imgpath" extra and turns
 * landscape images upright. It then sizes the image view from the template and turns every
 * template item into an ItemTextView placed at the item's scaled coordinates. Dragging, the arrow
 * buttons and rotation change those coordinates, which live in each view's InvoiceItemInfo.
 * resumePosition reapplies them after resume, focus changes and delayed posts, because a later
 * layout pass of the FrameLayout places its children by its own rules. The center button crops
 * every box from the bitmap, recognizes it and starts the next activity.
 */
package com.syrotro.smartinvoice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.dao.InvoiceInfoDao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageActivity extends Activity implements View.OnTouchListener{

	   /**
	    * Root of external storage; TessBaseAPI.init looks for the language data in the "tessdata"
	    * folder beneath this path.
	    */
	   private static final  String TESSBASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"; 
	   
	   Bitmap bitmap;
	   /**
	    * lastX and lastY hold the raw screen position of the previous touch event, so each move
	    * adds only the distance since the last event.
	    */
	   int lastX,lastY,screenWidth,screenHeight;
	   FrameLayout fl;
	   ImageView mImageView,mCaijian,save,blowupview;
	   ProgressBar validateProgress;
	   InvoiceInfoDao dao = null;

	   ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	   List<ItemTextView> itemList = new ArrayList<ItemTextView>();
	   /**
	    * Same bitmap as the field above; it is the source for every crop, so it is reassigned
	    * whenever the image is rotated.
	    */
	   Bitmap sizeBitmap;
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_image);
		   init();
		   DisplayMetrics dm = getResources().getDisplayMetrics();
		   screenWidth = dm.widthPixels;
		   // Fifty pixels are held back from the screen height, which limits the image height and so
		   // downward moves.
		   screenHeight = dm.heightPixels-50;
		   Uri imgpath = Uri.parse(getIntent().getStringExtra("imgpath"));
		   bitmap = decodeUriAsBitmap(imgpath);
		   //只处理宽大于高的图像，旋转90度
		   if(bitmap.getWidth()>bitmap.getHeight()){
		     //需要对图片进行旋转
		      Matrix matrix = new Matrix();
		      // A 4000x3000 photo becomes 3000x4000, so the later width-based scaling always sees
		      // a portrait image.
		      matrix.postRotate(90);
		      bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(),bitmap.getHeight(), matrix, false);
		   }
		int bitmapHeight = bitmap.getHeight();
		 int bitmapWidth = bitmap.getWidth();
		 
		 int listh = screenWidth*bitmapHeight/bitmapWidth;
		 int listw = screenWidth;

		   sizeBitmap = bitmap;
		   dao = new InvoiceInfoDao(this, false);
		   //根据ID获取发票模板
		InvoiceTemplate template = dao.GetInvoiceTemplateById("C20D5221-8D6C-474B-86FD-11007A72196D");
		   //设置imageview的界面宽高
		   mImageView.setBackground(new BitmapDrawable(sizeBitmap));
		   
		   ViewGroup.LayoutParams paramsPic1 = mImageView.getLayoutParams();
		   // The view height is the template height times the factor the template gives for the
		   // bitmap width, capped at the reduced screen height; the view width is the bitmap's
		   // pixel width, which can exceed the screen.
		   int imgheight =(int)(template.getHeight()*template.getWidthScaling(sizeBitmap.getWidth()));
		   if(imgheight>screenHeight){
			   imgheight = screenHeight;
		   }
		   paramsPic1.height = imgheight;
		   paramsPic1.width =sizeBitmap.getWidth();
		 
		   mImageView.setLayoutParams(paramsPic1);
		   //根据图片的宽高缩放比来确定水发票中的位置。
		   for(InvoiceItemInfo item:template.getItemlist()){
			   // Converts each item in place from template units to view pixels, using the final
			   // view size; these mutated values are the positions every later method reads and
			   // writes.
			   item.setLeft((int)(item.getLeft()*template.getWidthScaling(paramsPic1.width)));
			   item.setRight((int)(item.getRight()*template.getWidthScaling(paramsPic1.width)));
			   item.setTop((int)(item.getTop()*template.getHeightScaling(paramsPic1.height)));
			   item.setBottom((int)(item.getBottom()*template.getHeightScaling(paramsPic1.height)));
		   ItemTextView itemtext = new ItemTextView(ImageActivity.this, item);
		   itemtext.setBackgroundColor(getResources().getColor(R.color.papayawhip));
		   // Being clickable makes the view's own touch handling accept ACTION_DOWN, so it keeps
		   // receiving the move events that onTouch reacts to, even though onTouch returns false.
		   itemtext.setClickable(true);
		   itemtext.setOnTouchListener(this);
		   // The layout params give the box its size, while layout() below sets its position for
		   // now; resumePosition restores that position after any relayout.
		   fl.addView(itemtext,new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));
		   itemList.add(itemtext);
		   //按照对应的大小缩放
		   itemtext.layout(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());

		   }	
		   // Runs after the first layout passes have likely finished, putting the boxes back at
		   // their stored coordinates.
		   new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            resumePosition();
		        } }, 2000);
		   
	   }
	   @Override
	   protected void onResume() {
		super.onResume();
		resumePosition(); 
	   }
	   @Override  
	   public void onWindowFocusChanged(boolean hasFocus) {  
	       super.onWindowFocusChanged(hasFocus);  
	       if (hasFocus) {
	    	   resumePosition(); 
	       }
	   }
	   //恢复位置
	   private void resumePosition(){
		   //再恢复原状。
		   if(itemList!=null&&itemList.size()>0){
			   for(ItemTextView item : itemList){
				   InvoiceItemInfo iteminfo = item.getIteminfo();
				   item.layout(iteminfo.getLeft(), iteminfo.getTop(), iteminfo.getRight(), iteminfo.getBottom());
				   item.invalidate();
			   }
		   }
		   
	   }
	 //将Uri转为Bitmap
	 private Bitmap decodeUriAsBitmap(Uri uri){
	  Bitmap bitmap = null;
	  InputStream in = null;
	  try {
	   in = this.getContentResolver().openInputStream(uri);
	   bitmap  = BitmapFactory.decodeStream(in);
	  } catch (FileNotFoundException e) {
	   e.printStackTrace();
	   return null;
	  } finally {
	   try { if (in != null) in.close(); } catch (IOException e) { }
	  }
	  return bitmap;
	 }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		   int action = event.getAction();
		   Log.i("@@@@@@", "Touch:"+action);
		   switch(action)
	        {
	            case MotionEvent.ACTION_DOWN:  
	            	// Raw coordinates are relative to the screen, so the box moving under the
	            	// finger does not distort the next delta.
	            	lastX = (int) event.getRawX();
	    		    lastY = (int) event.getRawY();
	                break;

	            case MotionEvent.ACTION_MOVE:
	            	// Example: last position (100, 200), current (110, 195) gives dx 10, dy -5, so
	            	// the box moves 10 right and 5 up.
	            	int dx =(int) event.getRawX() - lastX;
        		    int dy =(int) event.getRawY() - lastY;
        		    int left = v.getLeft() + dx;
        		    int top = v.getTop() + dy;
        		    int right = v.getRight() + dx;
        		    int bottom = v.getBottom() + dy;
        		    
        		    if(left <0 ) {
        		    left = 0;
        		    right = left + v.getWidth();
        		    }
        		    // The right edge is limited by whichever is narrower, the screen or the image
        		    // view, since the view is as wide as the bitmap.
        		    if(right > Math.min(screenWidth, mImageView.getWidth())) {
        		    right = Math.min(screenWidth, mImageView.getWidth());
        		    left = right - v.getWidth();
        		    }
        		    if(top < 0) {
        		    top = 0;
        		    bottom = top + v.getHeight();
        		    }
        		    // The bottom limit is the image view height, as in moveItem.
        		    if(bottom > mImageView.getHeight()) {
        		    	bottom = mImageView.getHeight();
        		    	top = bottom - v.getHeight();
        		    }
       		    
        		    // The new bounds are written back to the item info so resumePosition and the
        		    // crop step use the dragged position.
        		    v.layout(left, top, right, bottom);
        		    ItemTextView item = (ItemTextView) v;
        		    InvoiceItemInfo iteminfo = item.getIteminfo();
        		    iteminfo.setLeft(left);
        		    iteminfo.setTop(top);
        		    iteminfo.setRight(right);
        		    iteminfo.setBottom(bottom);
        		    item.setIteminfo(iteminfo);
        		    //将移动的部分显示到放大的图上面
        		    blowupItemView(item);
        		    Log.i("@@@@@@", "position\ufffd\ufffd"+left+", "+top+", "+right+", "+bottom);
        		    lastX = (int) event.getRawX();
        		    lastY = (int) event.getRawY();
	            	break;
	            default:
	            	break;
	        }

		return false;
	}
	private void init(){
		// The center view acts as the recognize button; every button is routed through Click.
		save = (ImageView) findViewById(R.id.center);
	    fl = (FrameLayout) findViewById(R.id.fl_img);
	    mImageView = (ImageView) findViewById(R.id.imageview);
	    TextView circumvolve = (TextView) findViewById(R.id.l_circumvolve);
	    ImageView up = (ImageView) findViewById(R.id.up);
	    ImageView down = (ImageView) findViewById(R.id.down);
	    ImageView left= (ImageView) findViewById(R.id.left);
	    ImageView right = (ImageView) findViewById(R.id.right);
	    
	    save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	    circumvolve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	    up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	    down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	    left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	    right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Click(v);
			}
		});
	}
	//将选中区域放大两倍显示
	public void blowupItemView(ItemTextView item){
		Bitmap bm = null;
		int l,t,w,h;
		List<InvoiceItemInfo> list = new ArrayList<InvoiceItemInfo>();
		   //根据显示的宽高去获取位置到原始图片上面去选取
		   int bw = sizeBitmap.getWidth();
		   int bh = sizeBitmap.getHeight();
		   int ivw = mImageView.getWidth();
		   int ivh = mImageView.getHeight();
		     l = item.getLeft()*bw/ivw;
			 t = item.getTop()*bh/ivh;
			 w = item.getWidth()*bw/ivw;
			 h = item.getHeight()*bh/ivh;
			 // Crops only when the box's bottom lies inside the bitmap; otherwise nothing is
			 // shown.
			 if(t+h<bh){
			 bm = Bitmap.createBitmap(sizeBitmap, l, t, w, h, null, true);
			 //将bitmap进行大小的缩放。
			 bm = Bitmap.createScaledBitmap(bm, bm.getWidth()*2, bm.getHeight()*2, true);
			 if(blowupview!=null){
		     blowupview.setBackground(new BitmapDrawable(bm));
			 }
			 new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() {
			            resumePosition();
			        } }, 1000);
			 }
	}
	public void Click(View v){
		switch (v.getId()) {
		case R.id.up://上
			moveItem(R.id.up);
			break;
		case R.id.center://校验
			Bitmap bm = null;
		    int l,t,w,h;
		    List<InvoiceItemInfo> list = new ArrayList<InvoiceItemInfo>();
		   //根据显示的宽高去获取位置到原始图片上面去选取
		   int bw = sizeBitmap.getWidth();
		   int bh = sizeBitmap.getHeight();
		   int ivw = mImageView.getWidth();
		   int ivh = mImageView.getHeight();
			// Each box is mapped to bitmap pixels as in blowupItemView, cropped, recognized with
			// English data, and the text is stored in its item info.
			for(ItemTextView item : itemList){
				 l = item.getLeft()*bw/ivw;
				 t = item.getTop()*bh/ivh;
				 w = item.getWidth()*bw/ivw;
				 h = item.getHeight()*bh/ivh;
				 //截取对应区域的图片
				 bm = Bitmap.createBitmap(sizeBitmap, l, t, w, h, null, true);
				 //进行识别
				 String val = decodeBitmapValue(bm,"eng");
				 //转入到相机打印页面进行
				 InvoiceItemInfo iteminfo = item.getIteminfo();
				 iteminfo.setDecodeValue(val);
				 list.add(iteminfo);
			}
			
			try{
				Intent intent = new Intent(ImageActivity.this, InvoiceTypeinCameraActivity.class);
				// ArrayList is passed through the Serializable overload of putExtra.
				intent.putExtra("decodelist", (ArrayList<InvoiceItemInfo>)list);
				startActivity(intent);
				// Closes this screen so returning from the next activity does not show it again.
				finish();
			}catch(Exception e){
				Log.e("dd", e.toString());
			}
			break;
		case R.id.left://左
			moveItem(R.id.left);
			break;
		case R.id.right://右
			moveItem(R.id.right);
			
			break;
		case R.id.l_circumvolve://旋转
			
			//旋转90
		      Matrix matrix = new Matrix();
		      matrix.postRotate(90);
		      // Each tap turns the bitmap another 90 degrees; the image view size and the box
		      // coordinates stay unchanged, so later crops map the same boxes onto the turned
		      // bitmap.
		      bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(),bitmap.getHeight(), matrix, false);
		    sizeBitmap = bitmap;
		    mImageView.setBackground(new BitmapDrawable(sizeBitmap));
		    new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            resumePosition();
		        } }, 1000);
			break;
		case R.id.down://下
			moveItem(R.id.down);
			break;
		}
	}
		
	//按指定方向移动两个像素
	public void moveItem(int direction){
		// Shifts every box 2 px in the given direction, clamping each box to the edge on its own.
		// Example: moving up with top 1 gives -1, which becomes top 0 and bottom equal to the box
		// height.
		int left,top,right,bottom;
	    //将所有的坐标点往指定方向移动
	   if(itemList!=null&&itemList.size()>0){
		   for(ItemTextView item : itemList){
			   InvoiceItemInfo iteminfo = item.getIteminfo();
			    left = iteminfo.getLeft();
				 top = iteminfo.getTop();
				 right = iteminfo.getRight();
				 bottom = iteminfo.getBottom();
				 //移动两个像素，超出边界时贴边
				 switch (direction) {
				case R.id.up:
					top -=2;
					bottom -=2;
					if (top < 0) {
					top = 0;
					bottom = top + iteminfo.getHeight();
					}
					break;
				case R.id.left:
					left -=2;
					right -=2;
					if (left < 0) {
					left = 0;
					right = left + iteminfo.getWidth();
					}
					break;
				case R.id.right:
					right +=2;
					left +=2;
					if (right > Math.min(screenWidth, mImageView.getWidth())) {
					right = Math.min(screenWidth, mImageView.getWidth());
					left = right - iteminfo.getWidth();
					}
					break;
				case R.id.down:
					top +=2;
					bottom +=2;
					if (bottom > mImageView.getHeight()) {
					bottom = mImageView.getHeight();
					top = bottom - iteminfo.getHeight();
					}
					break;
				default:
					break;
			   }
			   item.layout(left, top, right, bottom);
			   iteminfo.setLeft(left);
			   iteminfo.setTop(top);
			   iteminfo.setRight(right);
			   iteminfo.setBottom(bottom);
			   item.setIteminfo(iteminfo);
			   item.invalidate();
		  }
	  }
		
	}
	  /**
	   * 解析bitmap中的文本内容
	   * @param bitmap
	   * @return null if bitmap is null, otherwise the recognized text
	   */
	   public  String decodeBitmapValue(Bitmap bitmap, final String defaultLanguage) {  
	    if (bitmap == null) {  
	     return null;  
	    }  
	    // A new engine is created and initialized for each crop; end() releases its native
	    // resources, so the instance is not reused.
	    TessBaseAPI baseApi = new TessBaseAPI();  
	    baseApi.init(TESSBASE_PATH, defaultLanguage);  
	    //必须加此行，tess-two要求BMP必须为此配置  
	    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);  
	    baseApi.setImage(bitmap);  
	   
	    String outText = baseApi.getUTF8Text();  
	  
	    Log.d("tag", " the value is ===> " + outText);  
	   
	  
	    baseApi.clear();  
	    baseApi.end();  
	  
	    return outText;  
	   }  
	  
	   /**
	    * Matches whole strings containing a decimal point: "12.5" and "3." match through the first
	    * alternative, "0.25" through the second, while "12" does not match; the result is also
	    * printed to standard output.
	    */
	   private  boolean isNumber(String str) {  
	    Pattern pattern = Pattern.compile("[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d");  
	    Matcher matcher = pattern.matcher(str);  
	    boolean result = matcher.matches();  
	    if (result) {  
	     System.out.println("true");  
	    } else {  
	     System.out.println("false");  
	    }  
	    return result;  
	   }   

}
