/*
 * Shows promotion images in a ViewPager that scrolls by itself. LoadImageThread asks the server
 * for an XML image list, stores it in shine/image.xml and parses it back. It then downloads each
 * listed image into an ImageView and posts it to LoadImageHandler. On the main thread, that
 * handler closes the progress dialog, adds the view, refreshes the adapter and starts a two-second
 * ScrollTask once. With no connection, no parsable list or no entries, hasImg goes false and the
 * handler only shows a toast; onStop shuts down the scroll executor.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.service.HttpDownloader;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 宣传图片
 *
 */
public class PromotionActivity extends Activity {
	private ViewPager viewPager;
	private TextView tv_title;
	
	private int[] imageResId;
	private List<ImageView> imageViews;
	
	
	/**
	 * Created when the first image message arrives; it advances the page every two seconds until
	 * onStop shuts it down.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Index of the page to show, written by ScrollTask on the executor thread and by swipes on the
	 * main thread.
	 */
	private int currentItem  = 0;
	/**
	 * Set false by LoadImageThread for no connection, no parsable list or no image entry, and read
	 * by LoadImageHandler.
	 */
	private boolean hasImg=true;//是否有图片
	
	final Intent intent = new Intent();
	ProgressDialog progressDialog;
	public static Handler imageDownloadHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("----fire page--------");
		
		initUI();
		Thread loadImageThread = new LoadImageThread();
		// The thread starts before the dialog is shown, and only LoadImageHandler dismisses the
		// dialog, on the first image or the no-image message.
		loadImageThread.start();
		
		showProgressDialog();
	}
	
	private void showProgressDialog(){
		// HomeActivityGroup.group is the dialog's context, so it must be set when this activity is
		// created.
		progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice", "loading, please wait...", true,true);
		progressDialog.getWindow().setWindowAnimations(-1);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		// Fixed window size in pixels.
		progressDialog.getWindow().setLayout(327, 205);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.progress_dialog);
		// Not cancelable, so only the handler's dismiss closes it.
		progressDialog.setCancelable(false);
	}

	private void initUI() {		
		setContentView(R.layout.help_page);
		System.out.println("IntroductionActivity...initUI()...");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// scheduledExecutorService is not reset to null here, so a later image message does not
		// start scrolling again.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}
	
	public class LoadImageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("-------ImageDownloadHander-----------");
			
			// Runs once per downloaded image, which it adds to the pages here on the main thread,
			// or once when there is no image.
			progressDialog.dismiss();//关闭进度条
			// msg.obj is null for the no-image messages, which add nothing.
			if (msg.obj != null) {
				imageViews.add((ImageView) msg.obj);
			}
			
			// Each image message sets the adapter again and notifies it, so the pager picks up the
			// grown list.
			viewPager = (ViewPager) findViewById(R.id.vp);
			if (hasImg) {
				viewPager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				viewPager.setOnPageChangeListener(new MyPageChangeListener());
				// Only the first image message starts scrolling, with a two-second initial delay
				// and a two-second period.
				if (scheduledExecutorService == null) {
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
					scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 2, 2, TimeUnit.SECONDS);
				}
			} else {
				Toast.makeText(PromotionActivity.this, "no images", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	PagerAdapter adapter = new MyAdapter();
	
	private class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// LoadImageThread creates imageViews before it sends the first image message, so the
			// list exists whenever the adapter is set.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(imageViews.get(position));
			// The ImageView itself serves as the page key, which is why isViewFromObject compares
			// by identity.
			return imageViews.get(position);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}
	
	Handler loadImageHandler = new LoadImageHandler();
	
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPosition = 0;
		
		
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Keeps currentItem in step with swipes, so auto-scroll continues from the page the user
		 * chose.
		 */
		public void onPageSelected(int position) {
			currentItem = position;
			oldPosition = position;
		}
        
	}
	
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized  (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// Example: with three images, currentItem 2 becomes (2 + 1) % 3 = 0, wrapping to
				// the first page.
				currentItem = (currentItem + 1) % imageViews.size();
				// The page change is sent to handler because only the main thread may move the
				// pager.
				handler.obtainMessage().sendToTarget();
			}
		}

	}
	
	
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		};

	};
	
	
	class LoadImageThread extends Thread {
		public void run() {
			// With no connection, the handler is told there is no image.
			if (SocketClient.isConnected()) {
				HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
				// The reply is the image list as XML text; it is written to a file and parsed back
				// from that file.
				String imageInfo = httpSendServer.requestImage("fire_picture");
				FileUtils fileUtils = new FileUtils();
				String fileName = "shine/image.xml";
				// Any older copy is deleted before the new list is written.
				if(fileUtils.isFileExist(fileName)){
					fileUtils.deleteFile(fileName);
				}
				Document document=null;
				try {
					File file = fileUtils.createSDFile(fileName);
					FileWriter fileWriter = new FileWriter(file);
					try {
						fileWriter.write(imageInfo);
						fileWriter.flush();
					} finally {
						fileWriter.close();
					}
					DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
					// do not resolve DTDs or external entities from the server response
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					document = builder.parse(file);
					
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// document stays null after a write or parse failure; that counts as no image.
				if (document == null) {
					hasImg = false;
					loadImageHandler.sendMessage(new Message());
					return;
				}
				//取得FileName节点
				NodeList fileNameList=document.getDocumentElement().getElementsByTagName("FileName");
				//取得FileName节点的所有子元素 (white space between them is no image)
				NodeList images=((Element) fileNameList.item(0)).getElementsByTagName("*");
				
				if (images.getLength() == 0) {
					hasImg=false;
					loadImageHandler.sendMessage(new Message());
				} else {
					HttpDownloader httpDownloader=new HttpDownloader();
					// The list is replaced here before any image message is sent; the handler then
					// fills it on the main thread.
					imageViews = new ArrayList<ImageView>();
					for(int i=0;i<images.getLength();i++){
						Element image=(Element) images.item(i);
						ImageView iv = new ImageView(PromotionActivity.this);
						//使用httpDownload 下载
						iv.setImageBitmap(httpDownloader.downloadImg("http://" + GreatValue.HTTP_SERVER_IP+":"+GreatValue.HTTP_SERVER_PORT+image.getAttribute("name")));
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						
						// Each image goes to the main thread in msg.obj as soon as it is
						// downloaded, while the next download runs on this thread.
						loadImageHandler.sendMessage(loadImageHandler.obtainMessage(0, iv));
					}
				}
			} else {
				hasImg = false;
				loadImageHandler.sendMessage(new Message());
			}
		}
	}
}
