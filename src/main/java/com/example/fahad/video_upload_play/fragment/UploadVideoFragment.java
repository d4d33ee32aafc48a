/*
 * Picks a video and uploads it in the background, with progress shown in a notification. Browse
 * shows a note and then opens the system video picker, and onResume reads the chosen path back
 * from MainActivity. The upload click checks the form and the shared
 * StringUTIL.isvideoAlreayUploading flag, starts MyService with the user's session and the video's
 * text fields if it is not already running, and runs Video_Upload. Video_Upload sends the file as
 * a multipart POST and passes the response to onTaskComplete. onTaskComplete cuts the video id out
 * of the response into the static video_id and sets isVideoUploadedtoSendVID. A failure while
 * handling the response clears the flag and stops the service.
 */
package com.example.fahad.video_upload_play.fragment;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.fahad.video_upload_play.AndroidMultiPartEntity;
import com.example.fahad.video_upload_play.FontNames;
import com.example.fahad.video_upload_play.FrameUtils.MyFragment;
import com.example.fahad.video_upload_play.MainActivity;
import com.example.fahad.video_upload_play.MyService;
import com.example.fahad.video_upload_play.R;
import com.example.fahad.video_upload_play.StringUTIL;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadVideoFragment extends MyFragment {
	public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
	ActionBar mActionBar;
	public static final String IMAGE_UPLOAD_URL = "https://sendvid.com/api/v1/videos?";
	public static final String IMAGE_UPLOAD_KEY = "video";

	/**
	 * Static, so the id can be read without a fragment instance. It is set only by onTaskComplete.
	 */
	public static String video_id;

	ImageView upload_video, browse;

	EditText video_path, video_title, video_decs;

	/**
	 * Becomes true only after a response has yielded an id.
	 */
	public static Boolean isVideoUploadedtoSendVID = false;

	String selectedPicUrl, videoURL_BASE = "http://www.sendvid.com/",
			video_duration = "";

	private ProgressDialog dialog;
	private NotificationManager mNotifyManager, mNotifyManager2;
	private Notification.Builder mBuilder, mBuilder2;
	/**
	 * Written in doInBackground once the entity is built, and read by the progress listener to
	 * turn bytes into a percentage.
	 */
	long totalSize = 0;
	/**
	 * Notification id shared by the progress notification's notify and cancel calls.
	 */
	int id = 1;
	int id2 = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_uplaodvideo, container,
				false);

		upload_video = (ImageView) view.findViewById(R.id.upload_video);
		browse = (ImageView) view.findViewById(R.id.browse);

		video_path = (EditText) view.findViewById(R.id.video_path);
		video_title = (EditText) view.findViewById(R.id.video_title);
		video_decs = (EditText) view.findViewById(R.id.video_decs);

		video_path.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), FontNames.FONT));
		video_title.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), FontNames.FONT));
		video_decs.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), FontNames.FONT));

		upload_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log(selectedPicUrl);
				if (isEmpty(video_title.getText().toString())
						|| isEmpty(video_decs.getText().toString())) {
					toast("Please enter title & description");
				} else {
					// selectedPicUrl comes from MainActivity in onResume, and it is null when no
					// video has been picked.
					if (selectedPicUrl != null) {

						// The flag is set true just before the service starts, and it is cleared
						// only by the failure path in onPostExecute. While it is true, a click
						// only shows a toast.
						if (!StringUTIL.isvideoAlreayUploading) {
							// The service is started only when it is not already running, but
							// uploadImage runs either way once the flag allowed it.
							if (!isMyServiceRunning(MyService.class)) {

								Bundle b = new Bundle();
								Intent intent = new Intent(getActivity(),
										MyService.class);

								b.putString("user_id",
										MyFragment.getString("user_id"));
								b.putString("session_id",
										MyFragment.getString("session_id"));

								b.putString("title", video_title.getText()
										.toString());
								b.putString("desc", video_decs.getText()
										.toString());

								// The duration is read from MainActivity at click time and sent
								// along with the user, session, title and description.
								video_duration = ((MainActivity) getActivity())
										.getVideo_Duraion();
								b.putString("video_duration", video_duration);

								intent.putExtras(b);
								StringUTIL.isvideoAlreayUploading = true;
								getActivity().startService(intent);

							}

							uploadImage();
						} else {

							toast("Be patient already a video is uploading");
						}
					} else
						toast("Please select a 360 video");
				}
			}
		});

		browse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diaogTakeNote();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reading the path on each resume lets a picker result, which is delivered to the
		// activity, appear here after returning to this screen.
		selectedPicUrl = ((MainActivity) getActivity())
				.getImagePath_ToUpload();
		video_path.setText(selectedPicUrl);

		((MainActivity) getActivity()).setActionBarTitle("Upload Video");

	}

	/**
	 * The key "fileupload" routes the response to onTaskComplete's branch, and null string params
	 * mean only the file part, named "video", is sent. The form is cleared before sending, and the
	 * notification builder is created here because onPreExecute uses it.
	 */
	private void uploadImage() {

		Video_Upload image_uploadAsync = new Video_Upload();
		image_uploadAsync.setStringParams(null);
		image_uploadAsync.setKey("fileupload");
		image_uploadAsync.setFILE_PARAMETER(IMAGE_UPLOAD_KEY);
		String[] request = new String[] { IMAGE_UPLOAD_URL, selectedPicUrl };

		toast("Video is uploading");
		video_title.setText("");
		video_decs.setText("");
		video_path.setText("");
		mNotifyManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(getActivity());
		mBuilder.setContentTitle("360 Videos")
				.setContentText("Video Uploading... 0/100")
				.setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
		// The request is wrapped in a String[][], so doInBackground finds the URL at params[0][0]
		// and the file path at params[0][1].
		image_uploadAsync.execute(new String[][] { request });

	}

	@Override
	public void onTaskComplete(String result, String key) {
		if (key.equalsIgnoreCase("fileupload")) {

			// Pulls the id out of the response by splitting, not by parsing JSON. For a body like
			// {"a":1,"video":{"id":"x9"}}, parts[1] is "video":{"id":"x9"}}. Splitting it on "{"
			// gives "id":"x9"}}, and splitting that on ":" gives "x9"}} as element 1. Removing the
			// quotes and closing braces leaves x9.
			String[] parts = result.split(",");

			String str1 = parts[1];

			String[] parts1 = str1.split("\\{");

			String part2 = parts1[1];
			String[] parts2 = part2.split(":");

			video_id = parts2[1].replace("\"", "").replace("}", "");
			isVideoUploadedtoSendVID = true;

			// Removes the progress notification once an id has been extracted. Too few parts in
			// the response makes an index above throw before this point, and that exception
			// reaches onPostExecute's catch.
			mNotifyManager.cancel(id);

		}
	}

	/**
	 * An AsyncTask whose input is a URL and path pair, whose progress is an integer percent, and
	 * whose result is the response body.
	 */
	public class Video_Upload extends AsyncTask<String[], Integer, String> {
		String key = null;
		boolean resizePic = false;
		/**
		 * A null map, as set by uploadImage, skips adding text parts entirely.
		 */
		Map<String, String> stringParams = new HashMap<String, String>();
		private String FILE_PARAMETER = "file";
		private String CONTENT_TYPE = "application/pdf";
		private FileBody fb;
		RecoverySystem.ProgressListener pl;

		public boolean isResizePic() {
			return resizePic;
		}

		public void setResizePic(boolean resizePic) {
			this.resizePic = resizePic;
		}

		public String getFILE_PARAMETER() {
			return FILE_PARAMETER;
		}

		public void setFILE_PARAMETER(String fILE_PARAMETER) {
			FILE_PARAMETER = fILE_PARAMETER;
		}

		public Map<String, String> getStringParams() {
			return stringParams;
		}

		public void setStringParams(Map<String, String> stringParams) {
			this.stringParams = stringParams;
		}

		public String getCONTENT_TYPE() {
			return CONTENT_TYPE;
		}

		public void setCONTENT_TYPE(String cONTENT_TYPE) {
			CONTENT_TYPE = cONTENT_TYPE;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		@Override
		protected void onPreExecute() {
			// setting progress bar to zero

			// Creating and processing notification
			mBuilder.setProgress(100, 0, false);
			// Issues the notification
			mNotifyManager.notify(id, mBuilder.build());

		}

		@Override
		protected String doInBackground(String[]... params) {
			// Stays "" when the request throws an IO error. "".split(",") gives one element, so
			// parts[1] in onTaskComplete throws and the failure path runs.
			String result = "";
			// creating HTTPClient
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(params[0][0]);
			// File path
			String pathToOurFile = params[0][1];
			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {

								// Float division keeps the fraction. For example, 5,000,000 bytes
								// of 20,000,000 gives 25, where integer division would give 0.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				if (getStringParams() != null) {
					for (Map.Entry<String, String> entry : getStringParams()
							.entrySet()) {
						entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
					}
				}
				File sourceFile = new File(pathToOurFile);
				fb = new FileBody(sourceFile);
				entity.addPart(getFILE_PARAMETER(), fb);
				// Must be set before execute, because the listener fires while the body is
				// written.
				totalSize = entity.getContentLength();

				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity httpEntity = response.getEntity();
				result = EntityUtils.toString(httpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached on both success and caught failure, so the connection manager is always shut
			// down.
			httpclient.getConnectionManager().shutdown();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Without braces, the if covers only setProgress. notify runs whatever the key,
				// and a non-empty key removes the bar.
				if (!isEmpty(getKey()))
					// When the loop is finished,
					// updates the notification.
					mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify(id, mBuilder.build());

				// Called inside the try so that parse errors from a bad response land in the catch
				// below.
				onTaskComplete(result, getKey());
			} catch (Exception e) {
				e.printStackTrace();
				// No id came back: the progress notification goes, and so does the service that
				// waits for the id, so another upload can start.
				mNotifyManager.cancel(id);
				toast("Error in connection");
				StringUTIL.isvideoAlreayUploading = false;
				getActivity().stopService(new Intent(getActivity(), MyService.class));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// setting progress to the notificatioon.
			// Sets the progress indicator to a max
			// value,
			// updates the notification.
			mBuilder.setProgress(100, progress[0], false);
			mNotifyManager.notify(id, mBuilder.build());

			// setting progess percentage
			mBuilder.setContentText("Video Uploading... " + progress[0]
					+ "/100");
			// This text is set after notify, so it appears only on the next notify, which is the
			// one in onPostExecute.
			if (progress[0] == 100) {
				// When the loop is finished,
				// updates the notification.
				mBuilder.setContentText("Your video has been uploaded successfully");

			}
		}

	}

	/**
	 * Compares class names against every running service. Integer.MAX_VALUE asks for the whole
	 * list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it. OK starts the picker on the activity
	 * with request code 2, so the result goes to the activity's onActivityResult rather than to
	 * this fragment.
	 */
	public void diaogTakeNote() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Take Note...!");
		builder.setMessage(
				"Please make sure that the selected video is 360. Normal video will cause glitches")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						intent.setType("video/*");
						getActivity().startActivityForResult(intent, 2);

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
