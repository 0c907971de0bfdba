package com.zenrivan.android;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of {@link User} entries and reports clicks
 * to a {@link com.zenrivan.android.LocationFragment.OnListFragmentInteractionListener}.
 */
public class MyLocationRecyclerViewAdapter extends RecyclerView.Adapter<MyLocationRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy. setUsers clears and refills it in place,
     * so the caller's list changes too, and an unmodifiable list would make clear() throw.
     */
    private final List<com.zenrivan.android.User> mValues;
    private final LocationFragment.OnListFragmentInteractionListener mListener;

    /**
     * A null argument leaves the current rows unchanged. An empty list removes all rows. Every row
     * is redrawn after a change.
     */
    public void setUsers( @Nullable List<com.zenrivan.android.User> users) {
        if (users == null) {
            return;
        }
        mValues.clear();
        mValues.addAll(users);
        notifyDataSetChanged();
    }

    public MyLocationRecyclerViewAdapter(List<com.zenrivan.android.User> items, LocationFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).name);

        // Picasso throws IllegalArgumentException on an empty path, so null and empty URLs skip
        // loading and clear the image that a recycled holder shows or still loads for another
        // item. The image is center-cropped to a 600x600 square.
        if( mValues.get(position).bgImgUrl != null && mValues.get(position).bgImgUrl.isEmpty() == false) {
            Picasso.get().load(mValues.get(position).bgImgUrl).resize(600, 600).centerCrop().into(holder.mBgImageView);
        } else {
            Picasso.get().cancelRequest(holder.mBgImageView);
            holder.mBgImageView.setImageDrawable(null);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.mItem at click time, so the click reports the item last bound to
                // this holder. With no listener, a click does nothing.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final ImageView mBgImageView;
        public User mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.content);
            mBgImageView = (ImageView) view.findViewById(R.id.bgImgView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
