/*
 * Fetches name/value details for one tracked position and shows them as a list, putting the
 * loader's title in the action bar. The device and position ids come from the hosting activity's
 * intent and form the request path for a loader. A non-null result fills the adapter; a null one
 * opens a retryable alert whose callback tag is this fragment's. Retry restarts the loader, and
 * backing out of the progress dialog cancels and destroys it.
 */
package com.dradarel.guard2me.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoLocationInfo;
import com.dradarel.guard2me.model.MoLocation.MoInfo;
import com.dradarel.guard2me.ui.FrDialogAlert.DialogType;

import java.util.List;

public class FrLocationInfo extends ListFragment implements LoaderManager.LoaderCallbacks<List<MoInfo>>, FrDialogProgress.IProgressCallback, FrDialogAlert.IAlertCallback {
    /**
     * Also the callback tag given to the loader and the alert, so this fragment must be added
     * under it for retry to reach it.
     */
    public static final String tLocationInfo = "tLocationInfo";
    /**
     * Intent extra keys the hosting activity must supply.
     */
    public static final String nDeviceId = "nDeviceId";
    public static final String nPositionId = "nPositionId";

    private LocationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.fr_commonlist, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keep this fragment instance across re-creation of its activity
        setRetainInstance(true);

        adapter = new LocationAdapter();
        setListAdapter(adapter);  

        Bundle args = new Bundle();
        args.putBoolean("kLaunchRequired", true);               
        // initLoader reuses an existing loader with this id, such as one kept while the fragment
        // was retained, and uses these arguments only when it creates a new one.
        getLoaderManager().initLoader(Helper.idLoaderLocationInfo, args, this);
    }

    @Override
    public void onAlertDialogClose(boolean positiveResponse, DialogType dialogType,
            Bundle extras) {
        // Only Retry on a FRAGM_RETRY alert matters; restartLoader discards the previous loader
        // and builds a fresh request.
        if ((dialogType == DialogType.FRAGM_RETRY) && positiveResponse) {
            Bundle args = new Bundle();
            args.putBoolean("kLaunchRequired", true);    
            getLoaderManager().restartLoader(Helper.idLoaderLocationInfo, args, this);
        }        
    }
    @Override
    public void onProgressCancel(Bundle extras) {
        // The running request is cancelled first, then the loader is destroyed so no further load
        // callbacks reach this fragment.
        Loader<List<MoInfo>> loader = getLoaderManager().getLoader(Helper.idLoaderLocationInfo);
        ((LoLocationInfo) loader).cancelLoading();
        getLoaderManager().destroyLoader(Helper.idLoaderLocationInfo);
    }

    @Override
    public Loader<List<MoInfo>> onCreateLoader(int id, Bundle args) {
        String deviceId = getActivity().getIntent().getStringExtra(nDeviceId);
        String positionId = getActivity().getIntent().getStringExtra(nPositionId);
        // For device 42 and position 7 the path is track/trackingrecordex/42/7.
        args.putString("kUrl", "track/trackingrecordex/" + deviceId + "/" + positionId);
        return new LoLocationInfo(getActivity(), HttpLoader.LoaderType.LOCATION_INFO, args, tLocationInfo, null);
    }

    @Override
    public void onLoadFinished(Loader<List<MoInfo>> loader, List<MoInfo> positionInfo) {
        // A null list means the load failed; the loader's exception decides the alert's title and
        // message.
        if (positionInfo == null) {
            Exception e = ((LoLocationInfo) loader).getException();
            FrDialogAlert frAlert = FrDialogAlert.newInstance(tLocationInfo, e, DialogType.FRAGM_RETRY, null);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(frAlert, FrDialogAlert.tDialogAlert);
            // commitAllowingStateLoss lets the alert be added even if the result arrives after the
            // activity has saved its state.
            transaction.commitAllowingStateLoss();
        }
        else {
            ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(((LoLocationInfo) loader).getTitle());
            adapter.swapData(positionInfo);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MoInfo>> loader) {
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle("");
        adapter.swapData(null);
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtValue;
    }

    /**
     * Holds the current rows; a null list means no data and is reported as zero items.
     */
    private static class LocationAdapter extends BaseAdapter {
        private List<MoInfo> data;
        private LayoutInflater inflater = (LayoutInflater) App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private void swapData(List<MoInfo> data) {
            this.data = data;
            // Null invalidates the list view, while new data only asks it to redraw the rows.
            if (this.data != null)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Zero when there is no data, so the list does not ask getItem or getView for rows in
            // that state.
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (data == null)
                throw new IllegalStateException("getItem() can only be called when data is valid");
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (data == null)
                throw new IllegalStateException("getView() can only be called when data is valid");

            ViewHolder viewHolder;

            // Rows are inflated only when no recycled view is offered; the holder stored in the
            // tag spares later findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.lr_info, parent, false);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.lrinfo_name);    
                viewHolder.txtValue = (TextView) convertView.findViewById(R.id.lrinfo_value);    

                convertView.setBackgroundResource(R.drawable.sh_bkg_gray);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            MoInfo moInfo = (MoInfo) getItem(position);
            viewHolder.txtName.setText(moInfo.getName());
            viewHolder.txtValue.setText(moInfo.getValue());

            return convertView;
        }
    }
}
