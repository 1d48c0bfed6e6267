/*
 * Draws a radar-style fence view on a SurfaceView. Constructors record the screen size in static
 * fields, and init scales two background bitmaps to that size. surfaceCreated builds a Handler and
 * a Runnable on the calling thread and starts a loop that redraws about every 100 ms. Each pass
 * draws the backgrounds, then places each fence pet on a circle around the view centre, with its
 * angle taken from its index and its distance from its capped nRssiAbs. surfaceDestroyed clears
 * runFlag and removes pending ticks, which ends the loop.
 */
package com.jalrovan.i.traindog.surface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.list.List_Activity;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Surface";
	private SurfaceHolder surfaceHolder;
	private Canvas canvas;
	public static float screen_width;
	public static float screen_height;
	protected Resources resources;// 获取资源
	/**
	 * Read by the update Runnable on every tick; surfaceCreated sets it and surfaceDestroyed
	 * clears it.
	 */
	private boolean runFlag = false; // 运行开关
	public  static boolean startflag = false;
	private Thread gameViewThread;
	
	private Bitmap bmp_bg2;
	private Bitmap bmpbg2;
	private Paint paint;
	private Runnable update;
	private Handler uHandler;
	private Bitmap[]bmpPets = new Bitmap[20];
	private Bitmap bmp_bg1;
	private Bitmap bmpbg;
	Matrix mMatrix = new Matrix(); 
	private int bitwidth;
	private int bitheight;
	DisplayMetrics dm = getResources().getDisplayMetrics();
	public PetItemList petItemList;
	

	public GameSurfaceView(Context context) {
		super(context);
		

		// dm is filled by its field initializer, which runs after super and before this body. This
		// constructor keeps only 75% of the display height, while the attribute constructor keeps
		// the full height.
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		screen_height = (float) (screen_height*0.75);
		Log.i(TAG,"screen size:" + screen_width + ":" +screen_height);
		petItemList = List_Activity.petItemList;
		init();
	}
	

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
	
		Log.i(TAG,"screen size--:" + screen_width + ":" +screen_height);
		petItemList = List_Activity.petItemList;
		init();
	}


	private void init() {
		surfaceHolder = this.getHolder(); 
		surfaceHolder.addCallback(this);  

		resources = getResources();
		
		bmp_bg1 = BitmapFactory.decodeResource(getResources(), R.drawable.fencebg2x2);
		bitwidth = bmp_bg1.getWidth();
		bitheight = bmp_bg1.getHeight();
		// t0 is used for both axes so the aspect ratio holds. For example, a 540-pixel-wide bitmap
		// on a 1080-pixel screen gets t0 = 2 and comes out 1080 wide.
		float t0 = screen_width/bitwidth;
		float t1 = screen_height/bitheight;
		mMatrix.postScale(t0, t0);
		bmpbg = Bitmap.createBitmap(bmp_bg1,0,0,bitwidth,bitheight,mMatrix,true);
		
		
        /**
         * 设置画笔
         */
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
     
        /**
         * 显示的特殊图标，操作场内特殊地带。
         */
        for(int i=0;i<20;i++)
        {
        	// Every slot holds the same decoded image, one per possible fence item.
        	bmpPets[i]= BitmapFactory.decodeResource(getResources(), R.drawable.antilost);
        }
		
		bmp_bg2 = BitmapFactory.decodeResource(getResources(), R.drawable.fencebg);
        int bitwidth = bmp_bg2.getWidth();
        int bitheight = bmp_bg2.getHeight();
        // Doubling both ratios makes bmpbg2 twice the screen size, so drawing it at 0,0 shows only
        // its top-left quarter.
        float tt0 = screen_width/bitwidth;
        float tt1 = screen_height/bitheight;
        // setScale drops the t0 scale of the first background, so only this one applies.
        mMatrix.setScale(tt0*2, tt1*2);
        bmpbg2 = Bitmap.createBitmap(bmp_bg2,0,0,bitwidth,bitheight,mMatrix,true);
        setKeepScreenOn(true); //保持手机屏幕常亮。

	}
	
	public void draw(Canvas canvas,Paint paint)
	{
		canvas.drawRect(0, 0, screen_width, screen_height, paint);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bmpbg2, 0, 0, paint);
		//canvas.drawBitmap的第二个和第三个表示，图像的左上角。
		//现在的bmpbg 长度已经是屏幕长度了。所以，x起点必须为0。
		canvas.drawBitmap(bmpbg, 0, ((this.getHeight() - this.getWidth()) >> 1), paint);
	}
	
	public void enable(boolean flag)
	{
		runFlag = flag;
	}
	
	public void drawPetItem(Canvas canvas,Paint paint)
	{
		
		canvas.drawRect(0, 0, screen_width, screen_height, paint);
		canvas.drawColor(Color.WHITE);;
		canvas.drawBitmap(bmpbg2, 0, 0, paint);
		//canvas.drawBitmap的第二个和第三个表示，图像的左上角。
		//现在的bmpbg 长度已经是屏幕长度了。所以，x起点必须为0。
		canvas.drawBitmap(bmpbg, 0, ((this.getHeight() - this.getWidth()) >> 1), paint);
		// startflag is static, so one value controls item drawing for every instance.
		if (startflag == true)
		{
			float x,y;
			x = this.getWidth()/2;
			y = this.getHeight()/2;
	        //拿到防丢器列表
			int nPetCount = petItemList.getAntilostFenceCount();
	        
	        //draw the position
	        PetItem petItem;
	        for(int mm=0;mm<nPetCount;mm++){
	        	petItem = petItemList.getAntilostFencePetItemByPosition(mm);
	        	if(petItem != null)
	        	{
		    		// With 3 items, the angles are 120, 240 and 360 degrees. With 7 items, 360/7
		    		// gives 51, so the angles are 51, 102 and so on up to 357.
		    		double fAnger = 360/nPetCount*(mm+1);// 角度是均匀的分布的,注意这里java里面只有整数除法。
	
		    		int nRssiAbs = petItem.nRssiAbs;
		    		
		    		if(nRssiAbs > 100)
		    		{
		    			nRssiAbs = 100;
		    		}
		    		// 算出x，y坐标
		    		// 角度转弧度， 当前角度乘以3.14，再除以180.0。
		    		// cos求x，sin求y。
		    		double x2 = x + (x / 130.0 * nRssiAbs) * Math.cos(3.14 * fAnger / 180);
		    		double y2 = y - (x / 130.0 * nRssiAbs) * Math.sin(3.14 * fAnger / 180);
		    		// bmpPets holds 20 bitmaps, so the fence count must stay at 20 or fewer.
		    		canvas.drawBitmap(bmpPets[mm], (float)x2, (float)y2, paint);
		    		paint.setTextSize(40); 
		    		paint.setColor(petItem.getAntiLostDispColor());
		    		PetItem thisPetItem = List_Activity.petItemList.getAntilostFencePetItemByPosition(mm);
		    		canvas.drawText(thisPetItem.petName,(float)x2,(float)y2-12, paint);
	        	}
	        }
	        return;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		
		enable(true);
		try {
			Thread.currentThread().sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The Handler binds to the thread running surfaceCreated, so every later update runs there
		// too.
		uHandler=new Handler(){
			public void handleMessage(Message msg){
				if(msg.what==34567){
					update.run();
				}
			};
		};
		update=new Runnable(){

			@Override
			public void run() {
				if (runFlag) 
					{
					try {
						canvas = surfaceHolder.lockCanvas();// 锁定画布，一般在锁定后就可以通过其返回的画布对象Canvas，在其上面画图等操作了。
							
						long beginTime = System.currentTimeMillis();

						canvas.drawColor(Color.WHITE);
						
						drawPetItem(canvas, paint);
						
						long drawCanvasUsedTime = System.currentTimeMillis()-beginTime; //这里计算了绘制用时
						
					} catch (Exception e) {
						Log.e("Error", "刷新屏幕出错！" + e);
					} finally {
						// Posting in finally releases the lock even when drawing throws.
						if (canvas != null)
							surfaceHolder.unlockCanvasAndPost(canvas);// 释放锁，把图层内容刷新。
					}
				}
				// The tick is rescheduled even when runFlag is false, so the loop keeps polling
				// until surfaceDestroyed removes message 34567.
				uHandler.sendEmptyMessageDelayed(34567, 100);
			}
			
		};
		update.run();
		
	}

	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		runFlag = false;
		// Ends this surface's redraw loop; surfaceCreated starts a new one.
		uHandler.removeMessages(34567);
	
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	
}
