/*
 * Shows the signed-in user's bookmarked videos in a list. On view creation, a stored bookmark list
 * is shown at once if its first row has the saved user id. A Retrofit request for fresh bookmarks
 * is sent in every case. The answer refills the shared arrayList, is saved back to storage, and
 * either a new adapter is attached or the existing one redraws. A "false" status together with a
 * "false" session status clears the saved login values and opens the login screen. Tapping a row
 * packs that row's fields into a Bundle for the detail screen.
 */
package com.example.fahad.video_upload_play.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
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
import com.example.fahad.video_upload_play.adapter.Bookmark_Adapter;
import com.example.fahad.video_upload_play.gitapi;
import com.example.fahad.video_upload_play.model.Home_Model;
import com.example.fahad.video_upload_play.webservice_model.Get_Bookmarks_retro_model;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookmarksFragment extends MyFragment implements AbsListView.OnScrollListener {

	StorageUtils storage;
	private ProgressDialog dialog;
	ListView postList;
	Bookmark_Adapter adapter;
	public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
	/**
	 * Holds the rows that the click handler reads by position. The reference is replaced at
	 * start-up and on failure, so an adapter built on an older reference would no longer match
	 * these positions.
	 */
	ArrayList<Home_Model> arrayList;
	ArrayList<String> fav_list;
	String video_id_list;
	CopyOfDataBaseManager db;
	ActionBar mActionBar;

	boolean loadingMore = false;

	/**
	 * Reset to 0 and 20 in onResume; the bookmark request does not send them.
	 */
	int start = 0;
	int end = 20;
	String start_initial = "0";
	String end_initial = "20";
	int total_count = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_home, container, false);

		postList = (ListView) view.findViewById(R.id.postList);
		db = new CopyOfDataBaseManager(getActivity());
		fav_list = new ArrayList<String>();
		arrayList = new ArrayList<Home_Model>();

		storage = StorageUtils.makeInstance(getActivity());

		arrayList.clear();
		// A null result means nothing has been saved yet. Only that case shows the progress dialog
		// for the first request.
		arrayList = storage.getBookmarkvideoList();

		if (arrayList != null) {

			if (arrayList.size() > 0) {

				// Only row 0 is compared, because every row saved by the success callback carries
				// the same top-level user id from the response. A list saved for another user is
				// not attached, so the screen stays empty until the answer arrives.
				if (arrayList.get(0).getUser_id().equalsIgnoreCase(getString("user_id"))) {
					adapter = new Bookmark_Adapter(getActivity(), arrayList,
							this);
					postList.setAdapter(adapter);

					// The refresh runs without a dialog, since stored rows are already on screen.
					hitGet_Bookmark_Videos_Webservice(false);
				} else {
					// The stored rows belong to another user, so no adapter is made yet. The
					// success callback creates one when it finds the adapter null.
					hitGet_Bookmark_Videos_Webservice(false);
				}
			} else {
				arrayList = new ArrayList<Home_Model>();
				hitGet_Bookmark_Videos_Webservice(false);
			}

		} else {

			arrayList = new ArrayList<Home_Model>();
			hitGet_Bookmark_Videos_Webservice(true);

		}

		postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row fields are copied under fixed keys, so the detail screen gets them
				// without another request.
				Bundle b = new Bundle();
				b.putString("video_id", arrayList.get(position).getVideo_id());
				b.putString("video_title", arrayList.get(position)
						.getVideo_title());
				b.putString("video_desc", arrayList.get(position)
						.getVideo_description());
				b.putString("video_rating", arrayList.get(position).getRating());
				b.putString("video_duration", arrayList.get(position)
						.getVideo_duration());
				b.putString("video_time", arrayList.get(position)
						.getVideo_time());
				b.putString("video_image", arrayList.get(position)
						.getVideo_image());
				b.putString("video_url", arrayList.get(position).getVideo_url());
				b.putString("username", arrayList.get(position).getUsername());
				b.putBoolean("fromlastscreen", true);

				startMyActivity(VideoDetail.class, b);

			}

		});

		final AdView mAdView = (AdView) view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        // The ad view is made visible only after an ad has loaded.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                mAdView.setVisibility(View.VISIBLE);
            }
        });

		return view;
	}



	@Override
	public void onTaskComplete(String result, String flag) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			log("SCROLL_STATE_FLING");
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			log("SCROLL_STATE_IDLE");
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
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

		// Paging bounds go back to the first 20 rows on each resume.
		start = 0;
		end = 20;

	}

	public void hitGet_Bookmark_Videos_Webservice(final Boolean showProgress) {

		// A new dialog replaces the field on each call. Both callbacks dismiss whichever dialog
		// the field holds when they run.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Please wait for few seconds...");
		dialog.setCanceledOnTouchOutside(false);

		try{
			// show() can throw once the activity's window is gone. The exception is printed and
			// the request is still sent.
			if(showProgress)dialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}

		final String user_id = getString("user_id");
		String session_id = getString("session_id");
		
		
		// A new RestAdapter against SignUp.API is built on every call.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				SignUp.API).build();

		gitapi git = restAdapter.create(gitapi.class);
		git.getbookmark(user_id, session_id,
				new Callback<Get_Bookmarks_retro_model>() {

					@Override
					public void success(Get_Bookmarks_retro_model model,
							Response response) {

						// The screen was left before the answer came: there is nothing to update.
						if (!isAdded()) {
							return;
						}
						dialog.dismiss();
						// The list is cleared before the status check, so a "false" status leaves
						// it empty; the adapter is told at once in case no rows come.
						arrayList.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						// A "true" status with zero videos leaves the list empty and saves
						// nothing; the adapter was already told above.
						if (model.getStatus().equalsIgnoreCase("true")) {

							if (model.getVideo().size() > 0) {

								for (int i = 0; i < model.getVideo().size(); i++) {

									// For example, "Ann" and "Lee" give "Ann Lee".
									String username = "";

									username = model.getVideo().get(i)
											.getFirst_name()
											+ " "
											+ model.getVideo().get(i)
													.getLast_name();

									// Every row takes the response's top-level user id, which the
									// start-up check later compares. The bookmark flag is passed
									// as true, since every row here is a bookmark.
									arrayList.add(new Home_Model(model
											.getUserId(), model.getVideo()
											.get(i).getVideoId(), model
											.getVideo().get(i).getVideoTitle(),
											model.getVideo().get(i)
													.getVideoDesc(), model
													.getVideo().get(i)
													.getVideoDuration(), model
													.getVideo().get(i)
													.getTimestamp(), model
													.getVideo().get(i)
													.getVideoUrl(), model
													.getVideo().get(i)
													.getVideoImage(), username,
											true,model.getVideo().get(i).getAvrRating()));
								}

								// This saved list is the one the start-up check reads back next
								// time.
								storage.saveBookmarkvideoList(arrayList);

								// A new adapter is attached when nothing was stored. Otherwise an
								// existing adapter already holds this same list object, refilled
								// in place, so notifying it is enough.
								if(showProgress) {
									adapter = new Bookmark_Adapter(getActivity(),
											arrayList, BookmarksFragment.this);
									postList.setAdapter(adapter);
								}else{
									// The adapter is still null here when the stored list was
									// empty or belonged to another user.
									if (adapter == null){
										adapter = new Bookmark_Adapter(getActivity(),
												arrayList, BookmarksFragment.this);
										postList.setAdapter(adapter);
									}else {
										adapter.notifyDataSetChanged();
									}
								}
							}
						} else {
							// Saving the emptied list makes the next start-up find zero rows and
							// go straight to the request.
							storage.saveBookmarkvideoList(arrayList);
							adapter = new Bookmark_Adapter(getActivity(),
									arrayList, BookmarksFragment.this);
							adapter.notifyDataSetChanged();
							toast("No Bookmarks");
							postList.setVisibility(View.INVISIBLE);

							// A "false" session status means the login has lapsed. The ids and
							// login flags are cleared, Login opens with CLEAR_TOP, and this
							// activity finishes.
							if(model.getSessionStatus().equalsIgnoreCase("false")){

								writeString("user_id","");
								writeString("session_id","");

								writeBoolean("signeduser",false);
								writeBoolean("logged_in",false);

								Intent inten = new Intent(getActivity(), Login.class);
								inten.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(inten);
								getActivity().finish();
								toast(Login.expired_msg);

							}

						}

					}

					@Override
					public void failure(RetrofitError error) {

						if (!isAdded()) {
							return;
						}
						dialog.dismiss();
						toast("Error in Connecion");
						// On a connection failure, the stored list is shown instead when it is this
						// user's, as at start-up. Else the current list and adapter are left as they are.
						ArrayList<Home_Model> stored = storage.getBookmarkvideoList();

						// Uses the same first-row user check as start-up, so another user's
						// bookmarks are never shown.
						if (stored != null && stored.size() > 0
								&& stored.get(0).getUser_id().equalsIgnoreCase(getString("user_id"))) {

							arrayList.clear();
							// The reference changes here, so a new adapter is attached to keep
							// click positions in step with the rows.
							arrayList = stored;
							try {

								adapter = new Bookmark_Adapter(getActivity(),
										arrayList, BookmarksFragment.this);
								postList.setAdapter(adapter);

							} catch (Exception e) {

							}

						}

					}

				});

	}

	/**
	 * Reads column 0 of every video_record row as an int into fav_list, then builds a
	 * brace-wrapped id string from it.
	 */
	void fetchDataBase() {

		fav_list.clear();

		String q = "SELECT * FROM video_record";
		Cursor c = db.selectQuery(q);

		// An empty table skips the loop. The cursor is closed in both cases.
		if (c.getCount() > 0) {

			if (c.moveToFirst()) {
				do {

					int id_index = c.getInt(0);
					fav_list.add(String.valueOf(id_index));

				} while (c.moveToNext());

			}
		}
		c.close();

		// List.toString gives "[4, 9]" for ids 4 and 9; the bracket swaps below turn it into "{4,
		// 9}".
		video_id_list = fav_list.toString();
		video_id_list = video_id_list.replace("[", "{");
		video_id_list = video_id_list.replace("]", "}");

		log(video_id_list);

	}
	
	
	
}
