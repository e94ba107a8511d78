/*
 * Shows one centred TextView row per HostData with its location. A host whose active flag is set
 * gets the activated state, a teal background and white text; the others get a transparent
 * background and the accent text colour. The adapter reads the list object it was given on every
 * count and bind, so it shows the list as it is at that moment.
 */
package io.dispel.android.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dispel.android.R;
import io.dispel.android.hostcomm.response.HostData;

import java.util.List;

/**
 * One cell per exit point showing its location; the active one is drawn in the private colours.
 */
public class ExitPointRecycleViewAdapter extends RecyclerView.Adapter<ExitPointRecycleViewAdapter.ViewHolder> {

    //the list the activity fills in place
    private List<HostData> exitPoints;

    public ExitPointRecycleViewAdapter(List<HostData> exitPoints) {
        this.exitPoints = exitPoints;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated, and viewType is ignored, since every row
        // has the same shape.
        TextView locationText = new TextView(parent.getContext());
        locationText.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        locationText.setGravity(Gravity.CENTER);
        // setPadding takes raw pixels, so these values do not scale with screen density.
        locationText.setPadding(8, 24, 8, 24);
        return new ViewHolder(locationText);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HostData host = exitPoints.get(position);
        holder.locationText.setText(host.location);
        // All three calls set their value for both the active and inactive cases. Holders are
        // recycled, so setting only the active case would leave a teal row on a reused inactive
        // host.
        holder.locationText.setActivated(host.active);
        holder.locationText.setBackgroundColor(host.active ? ContextCompat.getColor(holder.locationText.getContext(), R.color.teal) : Color.TRANSPARENT);
        holder.locationText.setTextColor(host.active ? Color.WHITE : ContextCompat.getColor(holder.locationText.getContext(), R.color.brand_logo_accent_dark));
    }

    @Override
    public int getItemCount() {
        return exitPoints.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView locationText;

        ViewHolder(TextView locationText) {
            super(locationText);
            this.locationText = locationText;
        }
    }
}
