/*
 * Shows pictures fetched from the server in a ViewPager that advances by itself every two seconds.
 * onCreate sets the help_page layout, starts LoadImageThread and shows a progress dialog. The
 * thread asks the server for a picture list of kind pictureKind, saves the reply to a file, parses
 * it as XML and downloads each listed image. It passes each image, or one message when nothing can
 * be shown, to LoadImageHandler on the main thread. That handler adds images to imageViews, binds
 * MyAdapter and starts the scroll timer once; ScrollTask and MyPageChangeListener share
 * currentItem.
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
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SpaceActivity extends Activity {
	
	final Intent intent = new Intent();
	
	/**
	 * Page shown or moved to next; written by the page listener on the main thread and by
	 * ScrollTask on the timer thread.
	 */
	private int currentItem = 0;
	/**
	 * Created by the first image message and shut down in onStop.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	
	private TextView tv_title;
	private ViewPager viewPager;
	
	private int[] imageResId;
	private List<ImageView> imageViews;
	
	/**
	 * Cleared by the loader thread when the socket client is not connected, the XML cannot be read
	 * or it lists no images; the handler then only shows a toast.
	 */
	private boolean hasImg = true;
	// the kind of picture list asked for; HelpActivity asks for another
	String pictureKind = "ktv_picture";
	ProgressDialog progressDialog;
	public static Handler imageDownloadHandler;
	
	PagerAdapter adapter = new MyAdapter();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("----space page--------");
		initUI();
		
		LoadImageThread loadImageThread = new LoadImageThread();
		loadImageThread.start();
		showProgressDialog();
		
	}
	
	private void showProgressDialog() {

		progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice", "loading, please wait...",
				true, true);

		progressDialog.getWindow().setWindowAnimations(-1);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.getWindow().setLayout(327, 205);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.progress_dialog);
		
		progressDialog.setCancelable(false);
					
	}
	
	private void initUI() {
		setContentView(R.layout.help_page);
		
		System.out.println("IntroductionActivity...initUI()...");
	}

	/**
	 * Moves the pager on the main thread; ScrollTask runs on the timer thread and only posts here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Still null if no image ever arrived, since only LoadImageHandler creates the timer.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}

	Handler loadImageHandler = new LoadImageHandler();
	
	public class LoadImageHandler extends Handler {
	     @Override
	     public void handleMessage(Message msg) {
	          super.handleMessage(msg);
	          System.out.println("-------ImageDownloadHander-----------");
	          // Receives one message per downloaded image, which it adds here on the main thread,
	          // plus one on failure. Each pass rebinds the adapter to the images added so far.
	          progressDialog.dismiss();
	          // Failure messages carry no view, so nothing is added for them.
	          if (msg.obj != null) {
	        	  imageViews.add((ImageView) msg.obj);
	          }
	          
	          viewPager = (ViewPager) findViewById(R.id.vp);

	          if(hasImg) {
	        	  viewPager.setAdapter(adapter);
	        	  adapter.notifyDataSetChanged();
	        	  viewPager.setOnPageChangeListener(new MyPageChangeListener());
	        	  // The null check stops later image messages from starting more timers. The first
	        	  // tick comes 2 seconds after the first image, then one every 2 seconds.
	        	  if (scheduledExecutorService == null) {
	        	  	scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	        	  	scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 2, 2, TimeUnit.SECONDS);
	        	  }
	          } else {
	        	  Toast.makeText(SpaceActivity.this, "no images", Toast.LENGTH_SHORT).show();
	          }
	     	}
		}
	
	class LoadImageThread extends Thread {

		@Override
		public void run() {
			if(SocketClient.isConnected()){
				HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
				String imgStr = httpSendServer.requestImage(pictureKind);
				FileUtils fileUtils = new FileUtils();
				String imgFileName = "shine/image.xml";
				// An earlier copy is deleted first so the file holds only this reply.
				if(fileUtils.isFileExist(imgFileName)){
					fileUtils.deleteFile(imgFileName);
				}
				Document document= null;
				try {
					File imgFile = fileUtils.createSDFile(imgFileName);
					FileWriter fileWriter = new FileWriter(imgFile);
					try {
						fileWriter.write(imgStr);
						fileWriter.flush();
					} finally {
						fileWriter.close();
					}
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// 不解析外部实体
					builder.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					// Parsed from the saved file. A write or parse error is printed and leaves
					// document null, which is handled as no images.
					document = builder.parse(imgFile);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(document == null){
					hasImg = false;
					loadImageHandler.sendMessage(new Message());
					return;
				}
				NodeList fileNameListTemp = document.getDocumentElement().getElementsByTagName("FileName");
				// Each child element of the first FileName element is treated as one image entry;
				// white space between them is not.
				NodeList images = ((Element) fileNameListTemp.item(0)).getElementsByTagName("*");
				if(images.getLength() == 0){
					hasImg = false;
					loadImageHandler.sendMessage(new Message());
				} else {
					HttpDownloader httpDownloader = new HttpDownloader();
					// Made here on the loader thread before the first image message; on the
					// failure paths it stays null, and the handler then never sets the adapter.
					imageViews = new ArrayList<ImageView>();
					for(int i=0; i<images.getLength(); i++){
						Element image = (Element) images.item(i);
						
						ImageView imageView = new ImageView(SpaceActivity.this);  
						// The address appends the name attribute directly after the server IP and
						// port, with no separator added.
						imageView.setImageBitmap(httpDownloader.downloadImg("http://"+GreatValue.HTTP_SERVER_IP+":"+GreatValue.HTTP_SERVER_PORT+image.getAttribute("name")));
		
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
						  
						// obtainMessage puts the view in msg.obj for LoadImageHandler to add, so
						// each image appears as soon as it is downloaded.
						loadImageHandler.sendMessage(loadImageHandler.obtainMessage(0, imageView));
					}
					
				}

			} else {
				hasImg = false;
				loadImageHandler.sendMessage(new Message());
			}
		}
		
	}
	
	/**
	 * Pages are the ImageViews themselves. instantiateItem adds the view at the position to the
	 * pager and returns it as the page key, which is why isViewFromObject compares by identity and
	 * destroyItem removes that same view. No state is saved or restored.
	 */
	private class MyAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			// Reads imageViews, so it is usable only once the loader thread has created the list.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(imageViews.get(position));
			return imageViews.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public void finishUpdate(View container) {}
		
	}
	
	/**
	 * Keeps currentItem in step with swipes, so the next automatic step continues from the page
	 * the user chose.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPosition = 0;
		
		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			oldPosition = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
	}
	
	/**
	 * Runs on the timer thread every two seconds and wraps past the last page: with 3 images,
	 * currentItem 2 becomes (2 + 1) % 3 = 0. It only posts to handler, which moves the pager on
	 * the main thread.
	 */
	private class ScrollTask implements Runnable{

		@Override
		public void run() {
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}
	
}
