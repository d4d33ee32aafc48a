/*
 * Shows the signed-in user's own videos in a list, first from the copy StorageUtils saved last
 * time and then refreshed from the web service through Retrofit. onCreateView shows the saved list
 * at once only when it belongs to the stored user_id, and always starts a fetch, with a progress
 * dialog only when nothing was saved. The callback rebuilds arrayList, saves it back, and binds or
 * refreshes the adapter. A dead session clears the stored login and opens Login, and a tapped row
 * hands that video's fields to VideoDetail.
 */
package com.example.fahad.video_upload_play.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.fahad.video_upload_play.CopyOfDataBaseManager;
import com.example.fahad.video_upload_play.FrameUtils.MyFragment;
import com.example.fahad.video_upload_play.Login;
import com.example.fahad.video_upload_play.MainActivity;
import com.example.fahad.video_upload_play.R;
import com.example.fahad.video_upload_play.SignUp;
import com.example.fahad.video_upload_play.StorageUtils;
import com.example.fahad.video_upload_play.VideoDetail;
import com.example.fahad.video_upload_play.adapter.Home_Adapter;
import com.example.fahad.video_upload_play.gitapi;
import com.example.fahad.video_upload_play.model.Home_Model;
import com.example.fahad.video_upload_play.webservice_model.Get_My_Videos_retro_model;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyVideosFragment extends MyFragment implements AbsListView.OnScrollListener {
	public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
	ActionBar mActionBar;
	ListView postList;
	ArrayList<String> fav_list;
	CopyOfDataBaseManager db;

	private ProgressDialog dialog;
	Home_Adapter adapter;
	ArrayList<Home_Model> arrayList;
	boolean loadingMore = false;
	StorageUtils storage;

	int start = 0, end = 20;
	String start_initial = "0";
	String end_initial = "20";
	int total_count = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myvideos, container,
				false);
		postList = (ListView) view.findViewById(R.id.postList);
		db = new CopyOfDataBaseManager(getActivity());
		fav_list = new ArrayList<String>();
		arrayList = new ArrayList<Home_Model>();
		storage = StorageUtils.makeInstance(getActivity());

		arrayList.clear();
		// A null result means nothing was saved yet, which sends control to the fetch that shows
		// the progress dialog.
		arrayList = storage.getMyvideoList();
		if (arrayList != null) {
			// The saved list is trusted only when its first row's user id matches the stored
			// user_id. Another user's list is never bound, so the adapter stays null and the
			// success callback creates it.
			if (!arrayList.get(0).getUser_id()
					.equalsIgnoreCase(getString("user_id"))) {
				hitGetMyVideos_Webservice(false);
			} else {
				// The adapter wraps the same arrayList instance that the success callback clears
				// and refills, so notifyDataSetChanged there is enough to redraw this list.
				adapter = new Home_Adapter(getActivity(), arrayList);
				postList.setAdapter(adapter);
				hitGetMyVideos_Webservice(false);
			}
		} else {
			arrayList = new ArrayList<Home_Model>();
			hitGetMyVideos_Webservice(true);
		}

		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// The ad view is made visible only once an ad has actually loaded.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
			}
		});

		postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle b = new Bundle();

				// position indexes arrayList, so arrayList must stay the list the bound adapter
				// shows.
				b.putString("video_id", arrayList.get(position).getVideo_id());
				b.putString("video_title",
						arrayList.get(position).getVideo_title());
				b.putString("video_desc",
						arrayList.get(position).getVideo_description());
				b.putString("video_rating", arrayList.get(position).getRating());
				b.putString("video_duration",
						arrayList.get(position).getVideo_duration());
				b.putString("video_time", arrayList.get(position).getVideo_time());
				b.putString("video_image",
						arrayList.get(position).getVideo_image());
				b.putString("video_url", arrayList.get(position).getVideo_url());
				b.putString("username", arrayList.get(position).getUsername());
				b.putBoolean("fromlastscreen", true);
				startMyActivity(VideoDetail.class, b);
			}
		});

		return view;
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			log("SCROLL_STATE_FLING");
		} else if (scrollState == SCROLL_STATE_IDLE) {
			log("SCROLL_STATE_IDLE");
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			log("SCROLL_STATE_TOUCH_SCROLL");
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		int lastInScreen = firstVisibleItem + visibleItemCount;

	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setActionBarTitle("Home");
		// Each resume puts the paging window back to its first 20 rows, from 0 to 20.
		start = 0;
		end = 20;
	}

	@Override
	public void onTaskComplete(String result, String key) {

	}

	/**
	 * showProgress controls whether the dialog appears and, on success, whether a fresh adapter is
	 * bound instead of refreshing the existing one. The request sends the stored user_id and
	 * session_id plus the platform string "android".
	 */
	public void hitGetMyVideos_Webservice(Boolean showProgress) {

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Please wait for few seconds...");
		dialog.setCanceledOnTouchOutside(false);
		try {
			// Any exception while showing the dialog is only printed, and the request still goes
			// out.
			if (showProgress) {

				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String user_id = getString("user_id");
		String session_id = getString("session_id");

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				SignUp.API).build();

		gitapi git = restAdapter.create(gitapi.class);
		git.get_my_video(user_id, session_id, "android",
				new Callback<Get_My_Videos_retro_model>() {

					public void success(Get_My_Videos_retro_model model,
							Response response) {
						// The screen was left before the answer came: there is nothing to update.
						if (!isAdded()) {
							return;
						}
						dialog.dismiss();
						// Rows are replaced only when status is "true" and at least one video came
						// back. An empty list leaves the current rows on screen.
						if (model.getStatus().equalsIgnoreCase("true")) {
							if (model.getVideo().size() > 0) {
								arrayList.clear();
								for (int i = 0; i < model.getVideo().size(); i++) {
									String name = model.getVideo().get(i)
											.getFirstName()
											+ " "
											+ model.getVideo().get(i)
													.getLastName();

									// Every row takes its user id from the response's top level,
									// not from the video. That id is what onCreateView compares
									// with user_id the next time.
									arrayList
											.add(new Home_Model(model
													.getUserId(), model
													.getVideo().get(i)
													.getVideoId(), model
													.getVideo().get(i)
													.getVideoTitle(), model
													.getVideo().get(i)
													.getVideoDesc(), model
													.getVideo().get(i)
													.getVideoDuration(), model
													.getVideo().get(i)
													.getTimestamp(), model
													.getVideo().get(i)
													.getVideoUrl(), model
													.getVideo().get(i)
													.getVideoImage(), name,
													model.getVideo().get(i)
															.getIsBookmark(),
													model.getVideo().get(i)
															.getAvrRating()));

								}
								// The list is saved before binding, so the next onCreateView or a
								// later network failure can show it.
								storage.saveMyvideoList(arrayList);
								if (showProgress) {

									adapter = new Home_Adapter(getActivity(),
											arrayList);
									postList.setAdapter(adapter);
								} else {
									// The adapter is null here when onCreateView skipped binding
									// because the saved list belonged to another user.
									if (adapter == null) {
										adapter = new Home_Adapter(
												getActivity(), arrayList);
										postList.setAdapter(adapter);
									} else {
										adapter.notifyDataSetChanged();
									}
								}
							}
						} else if (model.getSessionStatus().equalsIgnoreCase(
								"false")) {

							// This branch runs only when status is not "true" and the session
							// status is "false". Any other status just leaves the list unchanged.
							writeString("user_id", "");
							writeString("session_id", "");
							writeBoolean("signeduser", false);
							writeBoolean("logged_in", false);

							Intent intent = new Intent(getActivity(),
									Login.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							// The current activity is finished so that going back does not return
							// to a screen whose session is no longer valid.
							getActivity().finish();
							toast(Login.expired_msg);
						}
					}

					public void failure(RetrofitError error) {

						if (!isAdded()) {
							return;
						}
						dialog.dismiss();

						toast("Error in Connecion");

						// On a network failure, whatever was last saved with saveMyvideoList is
						// shown instead, when it is this user's, as at start-up.
						ArrayList<Home_Model> stored = storage.getMyvideoList();
						if (stored != null && stored.get(0).getUser_id()
								.equalsIgnoreCase(getString("user_id"))) {
							arrayList.clear();
							// arrayList now refers to the stored list, so item clicks index the
							// same list the new adapter shows.
							arrayList = stored;
							try {
								adapter = new Home_Adapter(getActivity(),
										arrayList);
								postList.setAdapter(adapter);
							} catch (Exception e) {
							}
						}
					}

				});

	}

}
