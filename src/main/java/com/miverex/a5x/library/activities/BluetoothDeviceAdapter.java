/*
 * Shows nearby Bluetooth devices as cards in a RecyclerView and reports which one the user taps to
 * pair. addItem collects devices, dropping duplicates and, when filtering is on, any name outside
 * the A5X-/A4X- prefixes. onBindViewHolder draws each card from the list plus two shared flags,
 * the enabled state and the single busy device. setEnabled, setBusy, addItem and clear each rebind
 * the whole list, so every card reflects the current state. A tap on a card's pair button passes
 * that card's bound device to the IDeviceSelected callback given to the constructor.
 */
package com.miverex.a5x.library.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverex.a5x.library.R;
import com.miverex.interop.networking.devicehandling.IBtDevice;

import java.util.ArrayList;

class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v, final IDeviceSelected selected) {
            super(v);

            _button = v.findViewById(R.id.pair_button);
            // The listener reads _device when the click happens, not when the holder is built, so
            // a recycled holder reports whichever device it was last bound to.
            _button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected.deviceSelected(_device);
                }
            });

            _textMac = v.findViewById(R.id.text_macAddress);
            _textName = v.findViewById(R.id.text_deviceName);
            _divider = v.findViewById(R.id.divider);
            _pairIcon = v.findViewById(R.id.pair_image);
            _pairText = v.findViewById(R.id.pair_text);
            _busyImage = v.findViewById(R.id.busy_image);
            _deviceIcon = v.findViewById(R.id.device_icon);
        }
        /**
         * Null until the first onBindViewHolder call for this holder.
         */
        IBtDevice _device;
        TextView _textMac;
        TextView _textName;
        View _divider;
        View _button;
        View _pairIcon;
        View _pairText;
        ImageView _deviceIcon;
        View _busyImage;
    }

    private final ArrayList<IBtDevice> _dataSet = new ArrayList<>();
    private final IDeviceSelected _selected;
    /**
     * When true, addItem keeps only names with the A5X- or A4X- prefix, and the MAC address text
     * is hidden.
     */
    private final Boolean _filterDevices;

    /**
     * Starts false, so pair buttons stay disabled until setEnabled(true), except on the busy
     * device's row.
     */
    private boolean _enabled;
    /**
     * Null means no row is busy. Rows are matched with equals in onBindViewHolder.
     */
    private IBtDevice _busyDevice;

    interface IDeviceSelected {
        void deviceSelected(IBtDevice device);
    }

    public BluetoothDeviceAdapter(IDeviceSelected selected, boolean filterDevices) {
        _selected = selected;
        _filterDevices = filterDevices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bt_device_card, parent, false);
        return new ViewHolder(v, _selected);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder._textMac.setText(_dataSet.get(position).getAddress());
        holder._textName.setText(_dataSet.get(position).getName());
        if (_filterDevices) {
            holder._textMac.setVisibility(View.GONE);
        }

        holder._device = _dataSet.get(position);

        String deviceName = holder._device.getName();
        // Only an "A4X-" prefix selects the A4X icon. Any other name, including null, gets the A5X
        // icon.
        if (deviceName != null && deviceName.startsWith("A4X-"))
        {
            holder._deviceIcon.setImageResource(R.drawable.a4x_icon);
        }
        else
        {
            holder._deviceIcon.setImageResource(R.drawable.a5x_icon);
        }

        // Only the last row hides its divider. For example, with 3 devices the row at position 2
        // has none.
        holder._divider.setVisibility(position == _dataSet.size()-1 ? View.GONE : View.VISIBLE);

        // The busy row keeps its button enabled whatever _enabled is, and shows a spinner in place
        // of the pair icon and text.
        if (holder._device.equals(_busyDevice)) {
            holder._button.setEnabled(true);
            holder._busyImage.setVisibility(View.VISIBLE);
            holder._pairIcon.setVisibility(View.GONE);
            holder._pairText.setVisibility(View.GONE);

            Animation rotation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.pairing_refresh_item_spin);
            // The spin repeats until this holder is rebound as a non-busy row, where
            // clearAnimation stops it.
            rotation.setRepeatCount(Animation.INFINITE);
            holder._busyImage.startAnimation(rotation);
        } else {
            holder._button.setEnabled(_enabled);
            holder._busyImage.setVisibility(View.GONE);
            holder._pairIcon.setVisibility(View.VISIBLE);
            holder._pairText.setVisibility(View.VISIBLE);
            // This is needed because a recycled holder may still carry the spin from an earlier
            // busy binding.
            holder._busyImage.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    public void addItem(IBtDevice item) {
        String name = item.getName();
        // A duplicate is judged by equals and is ignored before the name filter runs.
        if (_dataSet.contains(item)) {
            return;
        }
        if (_filterDevices && (name == null || !(name.startsWith("A5X-") || name.startsWith("A4X-")))) {
            return;
        }
        _dataSet.add(item);

        // The full rebind also restores the divider on the row that used to be last.
        notifyDataSetChanged();
    }

    public void clear() {
        _dataSet.clear();
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        // The list is rebound only when the value actually changes.
        if (enabled != _enabled) {
            _enabled = enabled;
            notifyDataSetChanged();
        }
    }

    public void setBusy(IBtDevice device) {
        // Passing null clears the busy row.
        _busyDevice = device;
        notifyDataSetChanged();
    }
}
