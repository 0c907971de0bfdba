package com.zenrivan.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class LocationFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;

    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private MyLocationRecyclerViewAdapter adapter;
    private Subscription subscription;
    private String mLocationId;
    private static final String TAG = "PMS";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LocationFragment() {
    }

    /**
     * Stores the column count in the arguments Bundle so it is restored when the fragment manager
     * recreates the fragment through the empty constructor.
     */
    public static LocationFragment newInstance(int columnCount) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, mColumnCount keeps its default of 1, which gives the horizontal
            // single-row layout.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // Any count of 1 or less, including 0 or negative, gives a horizontal single-row list.
        // Larger counts give a grid with that many columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The first entry is always the user's own playlist
        List<User> list = new ArrayList<User>();
        User user = new User();
        user.id = "12";
        user.login="yourplaylist";
        user.name = "YOUR PLAYLIST";
        user.bgImgUrl= "12";
        user.imgUrl="12";
        list.add(user);
        adapter = new MyLocationRecyclerViewAdapter(list, mListener);
        recyclerView.setAdapter(adapter);
        // The list shows only the playlist entry until the first featured response arrives.
        getUsers("featured", "", "0.0", "0.0");

        return view;
    }

    public void searchFromWebView(String word) {
        Log.d("SEARCH:", word);
        getUsers("search", word, "0.0", "0.0");

    }

    /**
     * The word argument is not used. Only the type string chooses the list.
     */
    public void showFeatured(String word) {
        getUsers("featured", "", "0.0", "0.0");

    }

    public void showFollowing(String word) {
        getUsers("following", "", "0.0", "0.0");

    }

    public void showNearest(String word, String lat, String lng) {
        // Only this mode sends real coordinates. The other modes send "0.0" for both.
        getUsers("nearest", "", lat, lng);

    }

    private void getUsers(String type, String search, String lat, String lng) {
        // Each call cancels the pending request, whose late answer would overwrite the newer list,
        // and stores its own subscription. The request runs on an IO thread, and callbacks arrive
        // on the main thread so onNext can update the adapter.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = ZenrivanClient.getInstance().getUsers(type, search, lat, lng).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Users>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "In onCompleted()");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Errors are only logged, so the list keeps whatever it showed before.
                Log.d(TAG, "In onError()");
            }

            @Override
            public void onNext(Users users) {
                Log.d(TAG, "In onNext()");
                List<User> resList = new ArrayList<User>();
                for (User user : users.getUsers()) {
                    resList.add(user);
                }
                User playlist = new User();
                playlist.id = "12";
                playlist.login="yourplaylist";
                playlist.name = "YOUR PLAYLIST";
                playlist.bgImgUrl= "12";
                playlist.imgUrl="12";
                // Inserting at index 0 after copying the results keeps the playlist entry first on
                // every refresh. An empty response still leaves a one-item list.
                resList.add(0, playlist);
                adapter.setUsers(resList);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView asks for the list again when the view comes back.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time. This is before
        // onCreateView hands mListener to the adapter.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(User item);
    }
}
