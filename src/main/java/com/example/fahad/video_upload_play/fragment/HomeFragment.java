/*
 * Shows the home feed of videos, ordered or filtered by a saved filter type. On view creation, any
 * stored feed is attached at once while a fresh list is fetched through Retrofit. The answer
 * refills the shared arrayList in place, is saved, and redraws the adapter. onResume fetches again
 * with a progress dialog when a shared static flag reports a filter change. A lapsed session
 * clears the login values and opens the login screen. A separate path keeps rows in a RAM and disk
 * cache keyed by video id, with the key list stored under "chat". inits must run before
 * addCacheContact or getCacheContact, because it creates the cache and the key list they use.
 */
package com.example.fahad.video_upload_play.fragment;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.example.fahad.video_upload_play.StringUTIL;
import com.example.fahad.video_upload_play.VideoDetail;
import com.example.fahad.video_upload_play.adapter.Home_Adapter;
import com.example.fahad.video_upload_play.gitapi;
import com.example.fahad.video_upload_play.model.Home_Model;
import com.example.fahad.video_upload_play.webservice_model.Get_Filter_Videos_retro_model;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFragment extends MyFragment implements
		AbsListView.OnScrollListener {

	StorageUtils storage;
	private ProgressDialog dialog;
	ListView postList;
	Home_Adapter adapter;
	public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
	ArrayList<Home_Model> arrayList;
	ArrayList<String> fav_list;
	CopyOfDataBaseManager db;

	/**
	 * Mirrors the keys saved in storage under "chat". Each key is the prefix in key followed by a
	 * video id.
	 */
	ArrayList<String> cacheKeys;
	DualCache<Home_Model> cache;
	String key;

	ActionBar mActionBar;

	boolean loadingMore = false;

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

		final AdView mAdView = (AdView) view.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		db = new CopyOfDataBaseManager(getActivity());
		fav_list = new ArrayList<String>();
		arrayList = new ArrayList<Home_Model>();

		storage = StorageUtils.makeInstance(getActivity());

		log(getString("user_id"));
		log(getString("session_id"));

		arrayList.clear();
		arrayList = storage.getHomeList();

		// Unlike bookmarks, any stored list is attached, even an empty one, without a user check.
		if (arrayList != null ){

			// The adapter holds arrayList itself, so the later in-place refill only needs a
			// notify.
			adapter = new Home_Adapter(getActivity(),arrayList);
			postList.setAdapter(adapter);

			// The only call with false. The success callback relies on the adapter attached just
			// above when it only notifies.
			hitGetAllVideos_Webservice(false);
		}else{
			arrayList = new ArrayList<Home_Model>();
			hitGetAllVideos_Webservice(true);
		}


		postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Bundle b = new Bundle();
				// The row fields are passed under fixed keys for the detail screen.
				b.putString("video_id", arrayList.get(position).getVideo_id());
				b.putString("video_title", arrayList.get(position).getVideo_title());
				b.putString("video_desc", arrayList.get(position).getVideo_description());
				b.putString("video_rating", arrayList.get(position).getRating());
				b.putString("video_duration", arrayList.get(position).getVideo_duration());
				b.putString("video_time", arrayList.get(position).getVideo_time());
				b.putString("video_image", arrayList.get(position).getVideo_image());
				b.putString("video_url", arrayList.get(position).getVideo_url());
				b.putString("username", arrayList.get(position).getUsername());
				b.putBoolean("fromlastscreen", true);

				startMyActivity(VideoDetail.class, b);

				
			}

		});

		// The ad view becomes visible only once an ad has loaded.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				mAdView.setVisibility(View.VISIBLE);
			}
		});

		return view;
	}

	public void inits() {

		// For example, video id "42" gives the cache key "cachekey42".
		key = "cachekey";

		storage = StorageUtils.makeInstance(getActivity());
		cacheKeys = storage.getKeysList("chat");

		// No saved keys yet gives an empty list, so contains() and add() work in addCacheContact.
		if (cacheKeys == null)
			cacheKeys = new ArrayList<String>();

		// The app's versionCode, or 0 if the lookup failed, is passed to the cache builder as its
		// version.
		int appVersion = getVersionNumber(getActivity());

		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		int mMemClass = manager.getMemoryClass();
		// Memory class is in megabytes. A class of 64 gives 64 × 1,048,576 = 67,108,864 bytes, and
		// the same limit is used for both RAM and disk.
		int mLimeMemCacheSize = (1024 * 1024) * mMemClass;

		// Rows are stored as Gson JSON in both cache layers, and read back with Home_Model.class.
		CacheSerializer<Home_Model> serializer = new CacheSerializer<Home_Model>() {
			final Gson gson = new Gson();

			@Override
			public Home_Model fromString(String data) {
				return gson.fromJson(data, Home_Model.class);
			}

			@Override
			public String toString(Home_Model object) {
				return gson.toJson(object);
			}
		};
		cache = new Builder<Home_Model>("chat", appVersion)
				.useSerializerInRam(mLimeMemCacheSize, serializer)
				.useSerializerInDisk(mLimeMemCacheSize, true, serializer, getActivity())
				.build();

		// A new empty list and adapter replace the current ones. getCacheContact fills this list
		// and notifies this adapter.
		arrayList = new ArrayList<Home_Model>();
		adapter = new Home_Adapter(getActivity(), arrayList);

	}

	// function which will return manifest version number
	public static int getVersionNumber(Context context) {
		// Stays 0 when the package lookup throws.
		int versionNumer = 0;
		try {
			versionNumer = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionNumer;
	}

	public void addCacheContact(Home_Model item) {

		// A known key has its entry deleted and put again, so the entry is replaced. The key list
		// is not touched, so no duplicate key is saved.
		if (cacheKeys.contains(key + item.getVideo_id())) {
			cache.delete(key + item.getVideo_id());
			cache.put(key + item.getVideo_id(), item);
		} else {
			// A new key is added to the in-memory list and to storage before the row is cached,
			// keeping the two key lists equal.
			cacheKeys.add(key + item.getVideo_id());
			// save key in storage
			storage.putKey("chat", key + item.getVideo_id());
			// add item to cache
			cache.put(key + item.getVideo_id(), item);
		}

	}

	public void getCacheContact() {

		ArrayList<Home_Model> items = new ArrayList<Home_Model>();
		// Keys are reloaded from storage, so rows come back in the order their keys were first
		// saved.
		cacheKeys = storage.getKeysList("chat");

		if (cacheKeys != null) {
			if (!cacheKeys.isEmpty()) {
				for (String key : cacheKeys) {
					Home_Model item = cache.get(key);
					items.add(item);
				}
			}
			// When the cache yields no rows, the current list and screen are left as they are.
			if (!items.isEmpty()) {
				arrayList.clear();
				arrayList.addAll(items);
				adapter.notifyDataSetChanged();
			}
		}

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

		// The flag is reset before the fetch, so one filter change gives one reload with the
		// dialog shown.
		if (StringUTIL.isFilterChanged) {
			StringUTIL.isFilterChanged = false;
			hitGetAllVideos_Webservice(true);
		}

		// Paging bounds go back to the first 20 rows on each resume.
		start = 0;
		end = 20;

		log("coming from dialog");

	}

	public void hitGetAllVideos_Webservice(final Boolean showProgress) {

		// A dialog still up from an earlier load goes; each answer dismisses only the newest.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Please wait for few seconds...");
		dialog.setCanceledOnTouchOutside(false);

		try{
			// show() can throw once the window is gone. The exception is printed and the request
			// still goes out.
			if(showProgress)dialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}


		String user_id = getString("user_id");
		String session_id = getString("session_id");


			String filter_type = "";

			// An empty saved filter falls back to "timestamp" and sets "cre" true. The fallback is
			// not saved, so this repeats until a filter is stored.
			if (getString("filter_type").equals("")) {
				filter_type = "timestamp";
				writeBoolean("cre",true);
			} else {

				filter_type = getString("filter_type");
			}

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				SignUp.API).build();
	
		gitapi git = restAdapter.create(gitapi.class);
		// "android" is sent as a fixed fourth argument alongside the ids and filter.
		git.get_filter_video(user_id, session_id, filter_type, "android",
				new Callback<Get_Filter_Videos_retro_model>() {

					@Override
					public void success(Get_Filter_Videos_retro_model model,
							Response response) {

						// The screen was left before the answer came: there is nothing to update.
						if (!isAdded()) {
							return;
						}
						dialog.dismiss();
						// Cleared and refilled in place so the attached adapter and click handler
						// see the new rows; the adapter is told at once in case none come.
						arrayList.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						// A "true" status with zero videos leaves the list empty and saves
						// nothing.
						if (model.getStatus().equalsIgnoreCase("true")) {

							if (model.getVideo().size() > 0) {

								for (int i = 0; i < model.getVideo().size(); i++) {

									String username = "";

									// ** USER NAME

									username = model.getVideo().get(i)
											.getFirstName()
											+ " "
											+ model.getVideo().get(i)
													.getLastName();

									// Unlike bookmarks, each row's bookmark flag comes from the
									// server's getIsBookmark, and the user id from the response's
									// top level.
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
													model.getVideo().get(i)
															.getIsBookmark(),model.getVideo().get(i).getAvrRating()));
								}
								
								// This saved list is what the next start-up attaches before
								// fetching.
								storage.saveHomeList(arrayList);

								// True means nothing was stored or the filter changed, so a new
								// adapter is attached. False comes only from start-up with a
								// stored list, where the adapter already holds this list.
								if(showProgress){
									adapter = new Home_Adapter(getActivity(),arrayList);
									postList.setAdapter(adapter);
								}else{
									adapter.notifyDataSetChanged();
								}

							}
						}else{

							// A "false" session status clears the ids and login flags, opens Login
							// with CLEAR_TOP, and finishes this activity.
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
						// Falls back to the stored list. If nothing is stored, the list and the
						// adapter attached earlier stay in place.
						ArrayList<Home_Model> stored = storage.getHomeList();

						// Any stored list is used, with no user check.
						if (stored != null) {

							arrayList.clear();
							// The reference changes here, so a new adapter is attached to keep
							// click positions matching the rows.
							arrayList = stored;
							try {

								adapter = new Home_Adapter(getActivity(), arrayList);
								postList.setAdapter(adapter);

							} catch (Exception e) {

							}

						}

						// The error toast appears whether or not stored rows were shown.
						toast("Error in Connecion");

					}

				});

	}

}
