/*
 * Shows one notification's title, date and body as styled HTML text and, for one of its two
 * sources, a horizontal strip of media thumbnails. onCreate reads the id and source from the
 * intent extras, shows a progress dialog and starts a worker thread. That thread fetches either a
 * parsed notification container or an XML reply, depending on whether an agency id was passed. The
 * thread writes the shared title, info, time, obj and listMultimedia fields and then posts a
 * numeric code to the handler, which renders those fields or shows an alert on the main thread.
 * Back and the unexpected-error alert both leave to the alert history or to the tab home, based on
 * the FROM extra.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravavia.beans.MultimediaInfo;
import com.bravavia.beans.NotificationInfo;
import com.bravavia.beans.NotificationListContainer;
import com.bravavia.connection.RequestResponseHandler;
import com.bravavia.connection.check_network;
import com.bravavia.constant.Constant;
import com.bravavia.tab.TabHandler;
import com.loopj.android.image.SmartImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NotificationDetail extends Activity {
	
	private TextView detail_textView, media_title;
	/**
	 * Filled on the worker thread from the first detail entry, then walked by code 6 to build the
	 * thumbnail strip.
	 */
	private ArrayList<MultimediaInfo> listMultimedia;
	private PopupWindow fullImageWindow;
	/**
	 * Written by the worker threads and read when the handler renders. The empty defaults keep the
	 * source choice and back handling working when the intent carries no extras.
	 */
	private String title = "", info = "" , notification_id = "", agency_id = "", from = "", time = "";
	/**
	 * Result of the container fetch. Code 6 reads its first detail entry.
	 */
	private NotificationListContainer obj = null;
	private ProgressDialog progress_dialog = null;
	private LinearLayout container_ll;
	private HorizontalScrollView horizontalScrollView;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// Each code first closes the progress dialog. The isShowing guard matters because
				// code 0 is posted without the dialog ever having been shown.
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				showAlert(getString(R.string.net_off));
			}
			if(msg.what == 1){
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				showAlert(getString(R.string.time_out));
			}
			if(msg.what == 2){
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				// Stays empty only if building the text throws, and that is what selects the
				// fallback alert below.
				String htmlDetail = "";
				try{
					Constant.print("html text title: " + title + " desc: " + info);
					
					String formatedDate = Constant.getFormatedDate(NotificationDetail.this, time);
					String header_str = "";
					// Wraps title, formatted date and body in font tags that Html.fromHtml turns
					// into styled text. For title "Closure" and body "Roads shut", the view shows
					// a heading, then a small date line, then the body after two paragraph breaks.
					header_str = header_str + "<html><body>" + "<h2><font color=\"black\">" + title + "</font></h2>"+ "<font size=\"2\" color=\"black\">" + formatedDate + "</font>" + "<p><p><font size=\"5\" color=\"black\">" + info + "</font>" + "<body></html>";
					htmlDetail = header_str; 
					detail_textView.setText(Html.fromHtml(header_str));
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
				if(htmlDetail.equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(NotificationDetail.this);
					builder.setTitle("Alert");
					builder.setMessage("Could not get detail from server.").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			if(msg.what == 4){
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				showAlert(getString(R.string.unexpected_error_msg));
			}
			if(msg.what == 5){
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				showAlert(getString(R.string.server_unreachable));
			}
			
			if(msg.what == 6){
				if (progress_dialog != null && progress_dialog.isShowing())
					progress_dialog.dismiss();
				// Set as soon as the text is rendered, so a later media failure in this block does
				// not trigger the fallback alert below.
				String htmlDetail = "";
				try{
					
					// Reads only the first detail entry. The worker posts 6 only when the detail
					// list is non-empty.
					title = obj.getDetailList().get(0).getNotificationTitle();
					info = obj.getDetailList().get(0).getContent();
					time = obj.getDetailList().get(0).getDate();
					
					Constant.print("html text title: " + title + " desc: " + info + ", time: " + time);
					
					String formatedDate = Constant.getFormatedDate(NotificationDetail.this, time);
					String header_str = "";
					header_str = header_str + "<html><body>" + "<h2><font color=\"black\">" + title + "</font></h2>"+ "<font size=\"2\" color=\"black\">" + formatedDate + "</font>" + "<p><p><font size=\"5\" color=\"black\">" + info + "</font>" + "<body></html>";
					htmlDetail = header_str; 
					detail_textView.setText(Html.fromHtml(header_str));
					
					// The strip stays hidden when there is no media. An entry with an empty URL is
					// skipped and adds no frame.
					if(listMultimedia.size() > 0){
						horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
						horizontalScrollView.setVisibility(View.VISIBLE);
						container_ll = (LinearLayout) findViewById(R.id.container_ll);
						for (int i = 0; i < listMultimedia.size(); i++) {
							final MultimediaInfo media = listMultimedia.get(i);
							if(!TextUtils.isEmpty(media.getUrl())){
								media_title.setVisibility(View.VISIBLE);
								// Each media item gets its own inflated frame holding a thumbnail,
								// a progress bar and a play overlay.
								View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_frame, null);
								SmartImageView thumbIv = (SmartImageView) view.findViewById(R.id.media_thumb_iv);
								ProgressBar pbar = (ProgressBar)view.findViewById(R.id.progressBar1);
								if(!TextUtils.isEmpty(media.getUrl())){
									Constant.print("NotificationDetail image url: " + media.getUrl());
									thumbIv.setImageUrl(media.getUrl(), pbar);
								}
								thumbIv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Tapping the thumbnail opens the full-size popup for the
										// same URL, whatever the media type.
										showPopup(media.getUrl());
									}
								});
								ImageView playIv = (ImageView) view.findViewById(R.id.play_iv);
								// A non-numeric type throws here. The catch then hides the media
								// title, while frames already added stay and the rendered text is
								// kept.
								int type = Integer.parseInt(media.getType());
								switch (type) {
									case Constant.MULTIMEDIA_TYPE_IMAGE:
										playIv.setVisibility(View.GONE);
										break;
									case Constant.MULTIMEDIA_TYPE_AUDIO:
										playIv.setVisibility(View.VISIBLE);
										break;
									case Constant.MULTIMEDIA_TYPE_VIDEO:
										playIv.setVisibility(View.VISIBLE);
										break;
								}
								playIv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Only audio and video launch a viewer, through
										// ACTION_VIEW with a wildcard MIME type. For images the
										// icon is gone and this switch does nothing.
										Intent intent = new Intent(Intent.ACTION_VIEW);
										switch (type) {
											case Constant.MULTIMEDIA_TYPE_AUDIO:
												intent.setDataAndType(Uri.parse(media.getUrl()), "audio/*");
												startActivity(intent);
												break;
											case Constant.MULTIMEDIA_TYPE_VIDEO:
												intent.setDataAndType(Uri.parse(media.getUrl()), "video/*");
												startActivity(intent);
												break;
										}
									}
								});
								container_ll.addView(view);
							}
						}
						container_ll.setVisibility(View.VISIBLE);
					}
					
				}
				catch ( Exception e ) {
					media_title.setVisibility(View.GONE);
					e.printStackTrace();
				}
				if(htmlDetail.equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(NotificationDetail.this);
					builder.setTitle("Alert");
					builder.setMessage("Could not get detail from server.").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features have to be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		
		detail_textView = (TextView) findViewById(R.id.detail_textView);
		media_title = (TextView) findViewById(R.id.media_title);
		
		// Created before any thread starts so that the worker can clear and fill it.
		listMultimedia = new ArrayList<MultimediaInfo>();
		
		// Returning false from onSearchRequested keeps the search key from acting while the dialog
		// is up. With setCancelable(false), the dialog closes only through the handler.
		progress_dialog = new ProgressDialog(this){
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.please_wait));
		progress_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		
		// With no extras, or with PHP set, agency_id stays empty. A missing AGENCY_ID gives null,
		// which TextUtils also treats as empty, so that case takes the container fetch below too.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			from = bundle.getString("FROM");
			notification_id = bundle.getString("ID");
			boolean isFromPHP = bundle.getBoolean("PHP");
			if(!isFromPHP){
				agency_id = bundle.getString("AGENCY_ID");
				Constant.print("NotificationDetail for .NET");
			}
			else
				Constant.print("NotificationDetail for PHP");
		}
		else{
			Constant.print("NotificationDetail intent null");
		}
		
		// The agency id picks the source: without it the container API is used, with it the XML
		// endpoint.
		if(TextUtils.isEmpty(agency_id)){
			Constant.print("NotificationDetail PHP call");
			if(check_network.isNetworkAvailable(this)){
				progress_dialog.show();
				new Thread() {
					public void run() {
						try {
							listMultimedia.clear();
							RequestResponseHandler parser = new RequestResponseHandler();
							obj = parser.getAllNotifications(NotificationDetail.this, notification_id);
							if(obj != null) {
								// Success is the string "1". Any other value posts code 4, and no
								// code 6 follows.
								if( obj.getSuccess().equalsIgnoreCase("1") ) {
									// The media list comes from the first detail entry. An empty
									// detail list throws and ends in code 4 in the catch below.
									int size = obj.getDetailList().get(0).getMultimediaType().size();
									if(size > 0)
										listMultimedia.addAll(obj.getDetailList().get(0).getMultimediaType());
									Constant.print("NotificationDetail Multimedia" + size);
								}
								else{
									handler.sendEmptyMessage(4);
								}
							}
							else{
								//Request time out
								handler.sendEmptyMessage(1);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(4);
						}
						
						// A fetched detail leads to code 6, which shows the media strip only when there
						// is media. A failure has already sent its code 1 or 4 above.
						if(obj != null && "1".equals(obj.getSuccess()) && obj.getDetailList().size() > 0)
							handler.sendEmptyMessage(6);

					}
				}.start();
			}
			else
				handler.sendEmptyMessage(0);
		}
		//call to .Net database
		else if(check_network.isNetworkAvailable(this)){
			progress_dialog.show();
			new Thread() {
				public void run() {
					try {
						RequestResponseHandler parser = new RequestResponseHandler();
						InputStream in = parser.getNotificationDetail(notification_id, agency_id);
						if(in != null){
							// Lines are joined with no separator, because readLine strips line
							// endings, so line breaks in the reply are dropped.
							InputStreamReader is = new InputStreamReader(in);
							StringBuilder sb = new StringBuilder();
							BufferedReader br = new BufferedReader(is);
							String read = br.readLine();
							while (read != null) {
					            sb.append(read);
					            read = br.readLine();
					        }
							br.close();
							// The body arrives with escaped tags. Unescaping them lets it parse as
							// XML, for example "&lt;Title&gt;" becomes "<Title>".
							String formateString = sb.toString().replaceAll( "&gt;", ">").replaceAll( "&lt;", "<");
							Constant.print("getNotificationDetail result: " + formateString);
							// Each GetNotification element sends its own message. A Result of "2",
							// or a reply without the element, means code 4.
							NodeList nl = parser.getDomElement(formateString).getElementsByTagName("GetNotification");
							if(nl != null && nl.getLength() > 0){
				                for (int i = 0; i < nl.getLength(); i++) {
				                    Element element = (Element) nl.item(i);
				                    String result = parser.getValue(element, "Result");
				                    Constant.print("--------result: " + result);
				                    // Result is trimmed before comparing, so a "2" with
				                    // surrounding whitespace still counts as failure.
				                    if(result.trim().equals("2"))
				                    	handler.sendEmptyMessage(4);
				                    else{
				                    	// These writes happen on the worker thread. With several
				                    	// elements, each one overwrites the fields before posting
				                    	// its code 2, so the handler renders whatever values are
				                    	// current when it runs.
				                    	info = parser.getValue(element, "Description");
										title = parser.getValue(element, "Title");
										time = parser.getValue(element, "SentTime");
										Constant.print("NotificationDetail title: " + title);
										Constant.print("NotificationDetail msg: " + info);
										Constant.print("NotificationDetail SentTime: " + time);
										handler.sendEmptyMessage(2);
				                    }
				                }
							}
							else{
								//unexpected error
								handler.sendEmptyMessage(4);
							}
						}
						else{
							//Request time out
							handler.sendEmptyMessage(1);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4);
					}
				}
			}.start();
		}
		else
			handler.sendEmptyMessage(0);
	}
	
	
	@Override
	public void onBackPressed() {
		// A FROM of "AlertHistory", in any case, returns to the screen below. Any other source
		// reopens the tab home with CLEAR_TOP, so activities above an existing tab home are closed
		// rather than another one being stacked.
		if(from.equalsIgnoreCase("AlertHistory")){
			Constant.print("NotificationDetail return to AlertHistory");
			finish();
		}
		else{
			Constant.print("NotificationDetail return to Home");
			Intent intent = new Intent(NotificationDetail.this, TabHandler.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	
	private void showPopup(String url) {
		// Only one popup is kept: an open one is closed before a new one replaces the field.
		if (fullImageWindow != null && fullImageWindow.isShowing() ) {
			fullImageWindow.dismiss();
			fullImageWindow = null;
		}
		
		RelativeLayout viewGroup = (RelativeLayout) findViewById(R.id.full_image_popup_root);
		View inflatedView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.full_image_popup, viewGroup);
		fullImageWindow = new PopupWindow(this);
		fullImageWindow.setContentView(inflatedView);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Sized from the display with margins. On a 1080 by 1920 display the popup is 1030 by
		// 1820, placed at x 15, y 100.
		int width = display.getWidth();  
		int height = display.getHeight();
		
		fullImageWindow.setWidth(width - 50);
		fullImageWindow.setHeight(height - 100);
		
		ProgressBar progress_bar = (ProgressBar) inflatedView.findViewById(R.id.full_image_progressBar);
		progress_bar.setVisibility(View.VISIBLE);

		SmartImageView full_imageView = (SmartImageView) inflatedView.findViewById(R.id.full_imageView);
		// The popup's own progress bar shows while the full image loads.
		full_imageView.setImageUrl(url, progress_bar);

		ImageView cancel_imageView = (ImageView) inflatedView.findViewById(R.id.cancel_imageView);
		cancel_imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fullImageWindow.dismiss();
				// Clearing the field lets the next showPopup build a fresh window.
				fullImageWindow = null;
			}
		});
		fullImageWindow.showAtLocation(inflatedView, Gravity.NO_GRAVITY, 15, 100);
	}
	
	@SuppressLint("HandlerLeak")
	private void showAlert(final String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Only the unexpected-error alert navigates away on OK, using the same rule as
				// onBackPressed. Other alerts just close and leave the screen as it is.
				if(msg.equals(getString(R.string.unexpected_error_msg))){
					if(from.equalsIgnoreCase("AlertHistory")){
						Constant.print("NotificationDetail return to AlertHistory");
						finish();
					}
					else{
						Constant.print("NotificationDetail return to Home");
						Intent intent = new Intent(NotificationDetail.this, TabHandler.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
