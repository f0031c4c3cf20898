/*
 * Offers two ways to send material to recipients taken from resources. One is an SMS composer
 * opened from a text link or icon; the other is a popup of camera and gallery choices for photos
 * and videos. Each popup choice starts another activity for a result. onActivityResult takes the
 * returned URI, or for the photo camera the URI reserved in glo_imageUri, and hands it to an email
 * share chooser. Back asks for confirmation before closing.
 */
package com.bravavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavia.constant.Constant;

public class ShareMedia extends Activity {

	/**
	 * These request codes only tag each launch; onActivityResult does not branch on them, so every
	 * successful result is shared the same way.
	 */
	private static final int TAKE_IMAGE_CAMERA	= 1000;
	private static final int TAKE_IMAGE_GALLERY	= 2000;
	private static final int TAKE_VIDEO_CAMERA	= 3000;
	private static final int TAKE_VIDEO_GALLERY	= 4000;
	private PopupWindow pickImageOptions;	
	/**
	 * Set only by the photo-camera choice; it is the fallback URI when a result carries no data.
	 */
	Uri glo_imageUri ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);
		
		
		TextView help_title_tv = (TextView)findViewById(R.id.help_title_tv);
		help_title_tv.setText(getString(R.string.Share)); 
		
		TextView tv_submit_tips_sms = (TextView)findViewById(R.id.tv_submit_tips_sms);
		
		tv_submit_tips_sms.setVisibility(View.VISIBLE);
		// The anchor only gives the text its link styling; the click listener does the work.
		String sms_link = "<a href=>"+getString(R.string.sms)+"</a>";
		tv_submit_tips_sms.setText(Html.fromHtml(sms_link));
		
		tv_submit_tips_sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					//start sms activity
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					// The mms-sms type opens a messaging app with the number from resources and an
					// empty body. If no app can take it, startActivity throws and the user gets an
					// alert instead.
					smsIntent.setType("vnd.android-dir/mms-sms");
					smsIntent.putExtra( "address", getString(R.string.submit_tips_sms) );//phoneNumber
					smsIntent.putExtra( "sms_body", "" );//message
					startActivity(smsIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Constant.showAlert(ShareMedia.this, getString(R.string.sms_not_support));
				}
			}
		});
		
		ImageView iv_send_sms = (ImageView)findViewById(R.id.send_sms_iv);
		iv_send_sms.setVisibility(View.VISIBLE);
		// The icon does the same as the text link above.
		iv_send_sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					//start sms activity
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setType("vnd.android-dir/mms-sms");
					smsIntent.putExtra( "address", getString(R.string.submit_tips_sms) );//phoneNumber
					smsIntent.putExtra( "sms_body", "" );//message
					startActivity(smsIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Constant.showAlert(ShareMedia.this, getString(R.string.sms_not_support));
				}
			}
		});
		
		TextView bottom_msg = (TextView)findViewById(R.id.media_bottom_msg_tv);
		bottom_msg.setVisibility(View.VISIBLE);
		
		TextView tv_submit_media = (TextView)findViewById(R.id.tv_submit_media);
		tv_submit_media.setVisibility(View.VISIBLE);
		String media_link = "<a href=>"+getString(R.string.submit_media)+"</a>";
		tv_submit_media.setText(Html.fromHtml(media_link));
		
		// The text link and the picture icon both toggle the same popup.
		tv_submit_media.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopupWindow();
			}
		});
		
		ImageView iv_send_picture = (ImageView)findViewById(R.id.send_picture_iv);
		iv_send_picture.setVisibility(View.VISIBLE);
		iv_send_picture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopupWindow();
			}
		});
	}

	/**
	 * Toggles the picker popup: if one is showing it is closed and dropped, otherwise a new one is
	 * inflated and shown at the bottom. The choice buttons dismiss it without clearing the field;
	 * the next call still builds a fresh popup because isShowing is then false.
	 */
	private void createPopupWindow() {
		
		if(pickImageOptions!=null && pickImageOptions.isShowing()){
			pickImageOptions.dismiss();
			pickImageOptions = null ;
		}else{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.pick_image_popup_layout, (ViewGroup) findViewById(R.id.pick_image_popup_parent));	
			// Passing false makes the popup non-focusable.
			pickImageOptions = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
			pickImageOptions.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
			pickImageOptions.setOutsideTouchable(true);

			Button pick_image_cancel = (Button)popupView.findViewById(R.id.pick_image_popup_cancle);
			pick_image_cancel.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Constant.print("----------pickImageOptions cancel");
					pickImageOptions.dismiss();				
				}
			});
			Button pick_image_camera = (Button)popupView.findViewById(R.id.pick_image_popup_camera);
			pick_image_camera.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					pickImageOptions.dismiss();
					Constant.print("----------pickImageOptions camera");
				          Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				          // The camera writes the photo here; onActivityResult attaches it from glo_imageUri.
				          glo_imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				          cam_intent.putExtra(MediaStore.EXTRA_OUTPUT, glo_imageUri);
				          startActivityForResult(cam_intent, TAKE_IMAGE_CAMERA);
				}
			});
			Button pick_image_gallery = (Button)popupView.findViewById(R.id.pick_image_popup_gallery);
			pick_image_gallery.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					pickImageOptions.dismiss();
					Constant.print("----------pickImageOptions gallery");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
				      // Wrapping the intent in a chooser lets the user pick which app supplies the
				      // image.
				      intent = Intent.createChooser(intent, "Pick Image");
					startActivityForResult(intent,TAKE_IMAGE_GALLERY);
				}
			});

			Button pick_video_gallery = (Button)popupView.findViewById(R.id.pick_video_popup_gallery);
			pick_video_gallery.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					pickImageOptions.dismiss();
					Constant.print("----------pickImageOptions gallery");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("video/*");
				      intent = Intent.createChooser(intent, "Pick Video");
					startActivityForResult(intent,TAKE_VIDEO_GALLERY);
				}
			});
			Button pick_video_camera = (Button)popupView.findViewById(R.id.pick_video_popup_camera);
			pick_video_camera.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					pickImageOptions.dismiss();
					Constant.print("----------pickImageOptions camera");
				          Intent cam_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				          // No output URI is given, so the recorder returns the video's URI in the
				          // result data.
				          startActivityForResult(cam_intent, TAKE_VIDEO_CAMERA);
				}
			});
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (pickImageOptions != null && pickImageOptions.isShowing()) {
			pickImageOptions.dismiss();
		}

		// Canceled or failed picks do nothing.
		if (resultCode == RESULT_OK) {
			Uri image_uri;
    		 try{
    			 // Gallery and video results carry their URI in data. The photo camera, given an
    			 // output URI, usually returns none, so glo_imageUri is used; for example, a
    			 // camera shot with data null falls to the else branch and shares the URI inserted
    			 // before launch.
    			 if(data!=null && data.getData()!=null){
   				image_uri = data.getData();
     		     }else{
    			image_uri = glo_imageUri;
     		     }
    		 }catch (Exception e) {
    			 e.printStackTrace();
    			image_uri = glo_imageUri;
    		}
    		
    		Constant.print("**************The image Uri is : " + image_uri+"*****************");
		
			Intent intent = new Intent(Intent.ACTION_SEND);
	
			// The recipient address comes from resources.
			intent.putExtra(Intent.EXTRA_EMAIL,new String[] {getString(R.string.submit_media_email)});
	
			// attach the picked media
			intent.putExtra(Intent.EXTRA_STREAM,image_uri);
			
			intent.setType("message/rfc822");
			
			// Only the last setType counts, so the chooser is offered with type plain/text.
			intent.setType("plain/text");
	
			startActivity(Intent.createChooser(intent, "Send email"));

		}
	}
	
	
	@Override
	public void onBackPressed() {
		// The dialog is built on the parent activity, so this screen is expected to run inside a
		// host activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("Do you want to exit?").setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Yes dismisses the dialog and closes this screen; No only closes
								// the dialog.
								ShareMedia.this.finish();
							}
						}).setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										dialog.cancel();
									}
								});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
